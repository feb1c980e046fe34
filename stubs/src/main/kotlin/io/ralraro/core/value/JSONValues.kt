// Stand-in for the missing shared library: io.ralraro.core.value.JSONObjectValue, JSONArrayValue
// (written from their callers). JSON text is read and written with Jackson.
package io.ralraro.core.value

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.JsonNodeType
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.fold.Field
import io.ralraro.core.value.fold.FieldObjectValueCase
import io.ralraro.core.value.fold.IndexedListValueCase
import io.ralraro.core.value.fold.Item
import io.ralraro.core.value.fold.ValueVisitor

internal val JSON_MAPPER: ObjectMapper = ObjectMapper()
    .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, false)

/** Jackson tree to Value; the shared JSON reader of the stand-in. */
internal fun jsonNodeToValue(node: JsonNode?): Value = when {
    node == null || node.isNull || node.isMissingNode -> NullValue
    node.isObject -> JSONObjectValue(node.properties().associate { (k, v) -> k to jsonNodeToValue(v) })
    node.isArray -> JSONArrayValue(node.map { jsonNodeToValue(it) })
    node.isBoolean -> BooleanValue(node.booleanValue())
    node.isIntegralNumber -> NumberValue(if (node.canConvertToInt()) node.intValue() else if (node.canConvertToLong()) node.longValue() else node.bigIntegerValue())
    node.isNumber -> NumberValue(if (node.isBigDecimal) node.decimalValue() else node.doubleValue())
    node.nodeType == JsonNodeType.BINARY -> BinaryValue(node.binaryValue())
    else -> StringValue(node.asText())
}

/** Reads JSON text into a Value; throws ContractException when the text is not JSON. */
internal fun parseJsonText(text: String): Value = try {
    jsonNodeToValue(JSON_MAPPER.readTree(text) ?: throw ContractException("Empty JSON content"))
} catch (e: com.fasterxml.jackson.core.JacksonException) {
    throw ContractException("Could not parse JSON: ${e.originalMessage}", exceptionCause = e)
}

/** Any Kotlin/Java object (maps, lists, scalars) to Value. */
internal fun nativeToValue(any: Any?): Value = when (any) {
    null -> NullValue
    is Value -> any
    is String -> StringValue(any)
    is Number -> NumberValue(any)
    is Boolean -> BooleanValue(any)
    is ByteArray -> BinaryValue(any)
    is Map<*, *> -> JSONObjectValue(any.entries.associate { (k, v) -> k.toString() to nativeToValue(v) })
    is Iterable<*> -> JSONArrayValue(any.map { nativeToValue(it) })
    is Array<*> -> JSONArrayValue(any.map { nativeToValue(it) })
    is JsonNode -> jsonNodeToValue(any)
    else -> jsonNodeToValue(JSON_MAPPER.valueToTree(any))
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : JSONComposite {
    override val httpContentType: String = "application/json"

    val keys: Set<String> get() = jsonObject.keys

    /** The text of the value at [key]; a missing key is an error. */
    fun getString(key: String): String =
        jsonObject[key]?.toStringLiteral() ?: throw io.ralraro.core.pattern.ContractException("Expected key $key", key)

    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String =
        JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(toNativeValue())
    override fun toUnformattedString(): String = JSON_MAPPER.writeValueAsString(toNativeValue())
    override fun displayableType(): String = "json object"
    override fun exactMatchElseType(): Pattern =
        JSONObjectPattern(jsonObject.mapValues { it.value.exactMatchElseType() })
    override fun type(): Pattern = JSONObjectPattern()
    override fun deepPattern(): Pattern = JSONObjectPattern(jsonObject.mapValues { it.value.deepPattern() })
    override fun specificity(): Int = jsonObject.values.sumOf { it.specificity() }
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): Map<String, Any?> = jsonObject.mapValues { it.value.toNativeValue() }
    override fun hasSupportedTemplate(): Boolean = jsonObject.values.any { it.hasSupportedTemplate() }
    override fun hasMatcherTemplate(): Boolean = jsonObject.values.any { it.hasMatcherTemplate() }
    override fun hasPatternTemplate(): Boolean = jsonObject.values.any { it.hasPatternTemplate() }
    override fun generality(): Int = jsonObject.values.sumOf { it.generality() }
    override fun replace(oldString: String, newString: String): Value =
        JSONObjectValue(jsonObject.mapValues { it.value.replace(oldString, newString) })

    override fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C): R =
        visitor.fieldObject(
            FieldObjectValueCase(this, context, jsonObject.map { (k, v) -> Field(k, v) }) { fields ->
                JSONObjectValue(fields.associate { it.name to it.value })
            }
        )

    /** Path of keys and array indexes separated by "." (e.g. "data.items.0.id", also "items[0]"). */
    fun findFirstChildByPath(path: String): Value? {
        val segments = path.replace("[", ".").replace("]", "").split(".").filter { it.isNotEmpty() }
        return findFirstChildByPath(segments)
    }

    fun findFirstChildByPath(path: List<String>): Value? =
        path.fold(this as Value?) { current, segment ->
            when (current) {
                is JSONObjectValue -> current.jsonObject[segment]
                is JSONArrayValue -> segment.toIntOrNull()?.let { current.list.getOrNull(it) }
                else -> null
            }
        }

    fun findFirstChildByName(name: String): Value? = jsonObject[name]

    fun getJSONObjectValue(key: String): JSONObjectValue =
        jsonObject[key] as? JSONObjectValue ?: throw ContractException("Expected $key to be a JSON object", breadCrumb = key)

    override fun toString(): String = toUnformattedString()
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : JSONComposite {
    override val httpContentType: String = "application/json"

    override fun displayableValue(): String = toStringLiteral()
    override fun toStringLiteral(): String =
        JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(toNativeValue())
    override fun toUnformattedString(): String = JSON_MAPPER.writeValueAsString(toNativeValue())
    override fun displayableType(): String = "json array"
    override fun exactMatchElseType(): Pattern = JSONArrayPattern(list.map { it.exactMatchElseType() })
    override fun type(): Pattern = JSONArrayPattern()
    override fun deepPattern(): Pattern = JSONArrayPattern(list.map { it.deepPattern() })
    override fun specificity(): Int = list.sumOf { it.specificity() }
    override fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    override fun toNativeValue(): List<Any?> = list.map { it.toNativeValue() }
    override fun hasSupportedTemplate(): Boolean = list.any { it.hasSupportedTemplate() }
    override fun hasMatcherTemplate(): Boolean = list.any { it.hasMatcherTemplate() }
    override fun hasPatternTemplate(): Boolean = list.any { it.hasPatternTemplate() }
    override fun generality(): Int = list.sumOf { it.generality() }
    override fun replace(oldString: String, newString: String): Value =
        JSONArrayValue(list.map { it.replace(oldString, newString) })

    override fun <C, R> accept(visitor: ValueVisitor<C, R>, context: C): R =
        visitor.indexedList(
            IndexedListValueCase(this, context, list.mapIndexed { i, v -> Item(i, v) }) { items ->
                JSONArrayValue(items.sortedBy { it.index }.map { it.value })
            }
        )

    fun isEmpty(): Boolean = list.isEmpty()

    override fun toString(): String = toUnformattedString()
}
