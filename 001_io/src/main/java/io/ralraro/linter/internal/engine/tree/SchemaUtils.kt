package io.ralraro.linter.internal.engine.tree

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.core.util.Json
import io.swagger.v3.oas.models.media.Schema
import java.util.Collections
import java.util.IdentityHashMap

/*
 * Static helpers for inspecting OpenAPI schemas exposed as Jackson [JsonNode]s.
 *
 * Reads schema facts the tree already stores - `type`, `nullable`,
 * `enum`/`const`, object-ness - plus [isNonExplodedObjectQueryParam] for parameter
 * style/explode.
 */

object SchemaUtils {
/**
 * A null node counts as not an object, so callers need no separate null check.
 */
fun isObjectNode(node: JsonNode?): Boolean = node?.isObject ?: false

/**
 * enum takes precedence over const, so a schema with both returns only its enum values, converted
 * with toString. With neither it returns null rather than an empty set, which lets callers tell
 * "no constraint" apart from an empty enum.
 */
fun getSchemaEnumValues(schema: Schema<*>?): Set<String>? {
    schema?.enum?.let { return it.map { v -> v.toString() }.toSet() }
    schema?.const?.let { return setOf(it.toString()) }
    return null
}

fun getSchemaEnumValuesFromJson(node: JsonNode?): Set<String>? {
    if (node == null || !node.isObject) return null
    // Any failure converting the tree into a Swagger Schema becomes null, which
    // getSchemaEnumValues turns into a null result.
    val schema = runCatching { Json.mapper().convertValue(node, Schema::class.java)!! }.getOrNull()
    return getSchemaEnumValues(schema)
}

fun getJsonEnumValues(node: JsonNode?): Set<String>? {
    if (node == null || !node.isObject) return null
    val enumNode = node.path("enum")
    // The enum array is used only when every element is textual. For example, ["a", 1] is skipped,
    // and the lookup falls through to const, then default, then example, where the first textual
    // value gives a one-element set. An empty enum array passes the check and yields an empty set.
    if (enumNode.isArray && enumNode.all { it.isTextual }) {
        return enumNode.map { it.asText() }.toSet()
    }
    node.path("const").takeIf { it.isTextual }?.let { return setOf(it.asText()) }
    node.path("default").takeIf { it.isTextual }?.let { return setOf(it.asText()) }
    node.path("example").takeIf { it.isTextual }?.let { return setOf(it.asText()) }
    return null
}

fun getTypes(node: JsonNode): List<String> {
    // Accepts both "type": "string" and the array form ["string","null"]. Non-text array entries
    // are dropped, and any other shape gives an empty list.
    val typeNode = node.get("type") ?: return emptyList()
    return when {
        typeNode.isTextual -> listOf(typeNode.asText())
        typeNode.isArray -> typeNode.filter { it.isTextual }.map { it.asText() }
        else -> emptyList()
    }
}

fun getNonNullTypes(node: JsonNode): List<String> = getTypes(node).filter { it != "null" }

/**
 * Covers both ways of expressing null: the nullable flag, or a "null" entry in type.
 */
fun isNullable(node: JsonNode): Boolean =
    node.path("nullable").asBoolean(false) || "null" in getTypes(node)

/**
 * Whether [node] agrees with the schema object [schema]: JSON `type`,
 * string length/pattern, and numeric range.
 */
fun matchesSchema(
    node: JsonNode,
    schema: JsonNode,
): Boolean {
    // When no non-null type is listed, the type check is skipped, so a schema with no type, or
    // only "null", accepts any node at this step.
    val types = getNonNullTypes(schema)
    if (types.isNotEmpty()) {
        val nullable = isNullable(schema)
        // The node must match at least one listed type. Passing the nullable flag lets a JSON null
        // pass, so type ["string","null"] accepts null.
        if (types.none { matchesType(node, it, nullable) }) {
            return false
        }
    }

    if (node.isTextual) {
        val value = node.asText()
        // Length bounds compare String.length, which counts UTF-16 code units.
        schema.get("minLength")?.takeIf { it.isNumber }?.asInt()?.let { if (value.length < it) return false }
        schema.get("maxLength")?.takeIf { it.isNumber }?.asInt()?.let { if (value.length > it) return false }
        // containsMatchIn is unanchored, so pattern "a" matches "cat".
        schema.get("pattern")?.takeIf { it.isTextual }?.asText()?.let { pattern ->
            val matches = runCatching { Regex(pattern).containsMatchIn(value) }.getOrNull()
            // An un-parseable pattern cannot be evaluated; keep silent.
            if (matches == false) return false
        }
    }

    if (node.isNumber) {
        val value = node.asDouble()
        // Supports the boolean exclusiveMinimum form: minimum 5 with exclusiveMinimum true rejects
        // 5, while without the flag 5 passes.
        schema.get("minimum")?.takeIf { it.isNumber }?.asDouble()?.let { min ->
            val exclusiveMinimum = schema.get("exclusiveMinimum")?.let { it.isBoolean && it.asBoolean() } ?: false
            if (if (exclusiveMinimum) value <= min else value < min) return false
        }
        // The numeric exclusiveMinimum form is checked on its own, so exclusiveMinimum 5 rejects 5
        // and anything below it.
        schema.get("exclusiveMinimum")?.takeIf { it.isNumber }?.asDouble()?.let { if (value <= it) return false }
        schema.get("maximum")?.takeIf { it.isNumber }?.asDouble()?.let { max ->
            val exclusiveMaximum = schema.get("exclusiveMaximum")?.let { it.isBoolean && it.asBoolean() } ?: false
            if (if (exclusiveMaximum) value >= max else value > max) return false
        }
        schema.get("exclusiveMaximum")?.takeIf { it.isNumber }?.asDouble()?.let { if (value >= it) return false }
    }

    return true
}

private fun matchesType(
    node: JsonNode,
    type: String,
    nullable: Boolean,
): Boolean {
    // A JSON null matches when the schema is nullable or the type is "null". Other nodes are
    // matched by JSON kind, and unknown type names match anything.
    if (node.isNull) return nullable || type == "null"
    return when (type) {
        "string" -> node.isTextual
        "integer" -> node.isIntegralNumber
        "number" -> node.isNumber
        "boolean" -> node.isBoolean
        "array" -> node.isArray
        "object" -> node.isObject
        else -> true
    }
}

/**
 * Starts at an empty path with an identity-based visited set. Traversal descends through every
 * object and array, but visit is called only for nodes that isSchemaObject accepts.
 */
fun walkSubschemas(
    node: JsonNode?,
    visit: (JsonNode, List<Any>) -> Unit,
) = walkSubschemas(node, emptyList(), Collections.newSetFromMap(IdentityHashMap()), { current, path ->
    if (isSchemaObject(current, path)) {
        visit(current, path)
    }
})

private fun walkSubschemas(
    node: JsonNode?,
    path: List<Any>,
    visited: MutableSet<JsonNode>,
    visit: (JsonNode, List<Any>) -> Unit,
) {
    if (node == null || (!node.isObject && !node.isArray)) return

    when {
        node.isObject -> {
            // Because the set compares by identity, the same node object reached twice is handled
            // once. Distinct nodes that are merely equal are each visited.
            if (!visited.add(node)) return
            // A parent is visited before its children.
            visit(node, path)

            node.properties().forEach { (key, value) ->
                if (value.isObject || value.isArray) {
                    // The path holds field names as strings and array positions as Ints, for
                    // example ["allOf", 0].
                    walkSubschemas(value, path + key, visited, visit)
                }
            }
        }
        node.isArray -> {
            // Arrays are neither recorded in visited nor passed to visit; only their object and
            // array elements are walked.
            node.forEachIndexed { index, element ->
                if (element.isObject || element.isArray) {
                    walkSubschemas(element, path + index, visited, visit)
                }
            }
        }
    }
}

fun isNonExplodedObjectQueryParam(param: JsonNode): Boolean {
    // A missing "in" or "name" reads as null or "", so the parameter is rejected.
    if (param.path("in").asText(null) != "query") return false
    if (param.path("name").asText("").isBlank()) return false

    val schema = param.path("schema")
    if (!schema.isObject || !hasType(schema, "object")) return false

    val style = param.path("style").asText(null)
    // A missing style and "form" both pass; any other style rejects.
    if (style != null && style != "form") return false

    val explode = param.get("explode")
    return explode == null || explode.asBoolean()
}

    private val containerKeywords =
    setOf(
        "schema",
        "schemas",
        "properties",
        "items",
        "additionalProperties",
        "allOf",
        "anyOf",
        "oneOf",
        "not",
    )

    private val schemaKeywords =
    setOf(
        "\$ref",
        "type",
        "properties",
        "additionalProperties",
        "items",
        "required",
        "enum",
        "nullable",
        "minLength",
        "maxLength",
        "pattern",
        "minimum",
        "maximum",
        "exclusiveMinimum",
        "exclusiveMaximum",
        "allOf",
        "anyOf",
        "oneOf",
        "not",
    )

private fun isSchemaObject(
    node: JsonNode,
    path: List<Any>,
): Boolean {
    if (!node.isObject) return false
    // Any segment in the path, not just the last one, can satisfy this.
    // ["components","schemas","Pet"] qualifies, but ["paths","/pets"] does not. Int indices become
    // "0", "1" and so on, which never match a keyword.
    if (path.none { it.toString() in containerKeywords }) return false
    return node.fieldNames().asSequence().any { it in schemaKeywords }
}

/**
 * For example, ["properties","id"] becomes "#/properties/id", and an empty path gives "#/".
 */
fun toJsonPointer(path: List<Any>): String = "#/" + path.joinToString("/") { SourceLocation.escapePointerFragment(it.toString()) }

fun hasType(
    node: JsonNode,
    type: String,
): Boolean = type in getTypes(node)

    /**
     * Performs the same schema-filtered walk as the public walkSubschemas, as do walkSchemas and
     * invokeIfSchemaObject.
     */
    fun visitSchemas(
        node: JsonNode?,
        visit: (JsonNode, List<Any>) -> Unit,
    ) = walkSubschemas(node, visit)

    fun walkSchemas(
        node: JsonNode?,
        visit: (JsonNode, List<Any>) -> Unit,
    ) = walkSubschemas(node, visit)

    fun invokeIfSchemaObject(
        node: JsonNode?,
        visit: (JsonNode, List<Any>) -> Unit,
    ) = walkSubschemas(node, visit)

    /**
     * Returns exactly what isNonExplodedObjectQueryParam returns.
     */
    fun isFormExplodedObjectQueryParam(param: JsonNode): Boolean = isNonExplodedObjectQueryParam(param)
}
