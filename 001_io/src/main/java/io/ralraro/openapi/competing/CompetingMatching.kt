package io.ralraro.openapi.competing

// Program names missing from the parts: io.ralraro.openapi.competing.ExampleMetadata, MatchTypes and the
// content comparisons of StubExample (written from their callers).
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/** How the values of one key compare across competing examples, from most to least alike. */
enum class ExampleMetadata {
    EQUAL_VALUE, EQUAL_TYPE, COMPATIBLE_TYPE;

    /** Identical values need no display of their own. */
    fun isResolvable(): Boolean = this != EQUAL_VALUE
}

object MatchTypes {
    /** The least alike of the given kinds decides for a group; no entries means identical. */
    fun strictest(types: List<ExampleMetadata>): ExampleMetadata = types.maxByOrNull { it.ordinal } ?: ExampleMetadata.EQUAL_VALUE
}

/** Request keys holding a `(name:type)` token are shown under the token's name. */
fun patternKeyPrefix(): String = "REQUEST."

/** A `(type)` or `(name:type)` token, which stands for any value of the type. */
fun StringValue.isPatternToken(): Boolean = string.trim().let { it.startsWith("(") && it.endsWith(")") && it.length > 2 }

private fun String.isToken(): Boolean = StringValue(this).isPatternToken()

private fun compatible(a: String, b: String): Boolean = a == b || a.isToken() || b.isToken()

private fun compatible(a: Value, b: Value): Boolean = a.matchesBodyContent(b)

fun Map<String, String>.matchesContent(other: Map<String, String>): Boolean =
    keys == other.keys && all { (key, value) -> compatible(value, other.getValue(key)) }

fun Map<String, Value>.matchesValueContent(other: Map<String, Value>): Boolean =
    keys == other.keys && all { (key, value) -> compatible(value, other.getValue(key)) }

fun Value.matchesBodyContent(other: Value): Boolean = when {
    this is JSONObjectValue && other is JSONObjectValue -> jsonObject.matchesValueContent(other.jsonObject)
    this is JSONArrayValue && other is JSONArrayValue -> list.size == other.list.size && list.zip(other.list).all { (a, b) -> compatible(a, b) }
    this is JSONObjectValue || this is JSONArrayValue || other is JSONObjectValue || other is JSONArrayValue ->
        (this is StringValue && this.isPatternToken()) || (other is StringValue && other.isPatternToken())
    else -> compatible(toStringLiteral(), other.toStringLiteral())
}

private fun kindOf(values: List<String>): ExampleMetadata = when {
    values.distinct().size == 1 && values.first().isToken() -> ExampleMetadata.EQUAL_TYPE
    values.distinct().size == 1 -> ExampleMetadata.EQUAL_VALUE
    values.all { it.isToken() } && values.map { it.substringAfter(":").removeSuffix(")").removePrefix("(") }.distinct().size == 1 -> ExampleMetadata.EQUAL_TYPE
    else -> ExampleMetadata.COMPATIBLE_TYPE
}

/** One entry per key of the first map, with the values of all maps in order. */
fun competingInfosFor(maps: List<Map<String, String>>, prefix: String): List<CompetingInfo> {
    val first = maps.firstOrNull() ?: return emptyList()
    return first.keys.sorted().map { key ->
        val values = maps.map { it[key].orEmpty() }
        CompetingInfo("$prefix.$key", kindOf(values), values.map { StringValue(it) })
    }
}

/** Bodies are compared leaf by leaf ("REQUEST.BODY.address.city"). */
fun competingInfosForBodies(bodies: List<Value>, prefix: String): List<CompetingInfo> {
    val flattened = bodies.map { leaves(it, "") }
    val first = flattened.firstOrNull() ?: return emptyList()
    return first.keys.map { key ->
        val values = flattened.map { it[key] ?: StringValue("") }
        val name = if (key.isEmpty()) prefix else "$prefix.$key"
        CompetingInfo(name, kindOf(values.map { it.toStringLiteral() }), values)
    }
}

private fun leaves(value: Value, path: String): Map<String, Value> = when (value) {
    is JSONObjectValue -> value.jsonObject.entries.fold(emptyMap()) { acc, (key, nested) ->
        acc + leaves(nested, if (path.isEmpty()) key else "$path.$key")
    }
    is JSONArrayValue -> value.list.withIndex().fold(emptyMap()) { acc, (index, nested) -> acc + leaves(nested, "$path[$index]") }
    else -> if (value.toStringLiteral().isEmpty() && path.isEmpty()) emptyMap() else mapOf(path to value)
}
