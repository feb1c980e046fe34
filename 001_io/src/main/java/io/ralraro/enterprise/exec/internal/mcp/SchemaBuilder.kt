/*
 * Builds a JSON Schema array entry as a map with type, items and description keys.
 */
package io.ralraro.enterprise.exec.internal.mcp

/**
 * mapOf keeps insertion order, so the keys iterate as type, items, description.
 */
fun arraySchema(description: String, items: Map<String, Any>): Map<String, Any> = mapOf(
    "type" to "array",
    "items" to items,
    "description" to description,
)

/**
 * The same builder, called as SchemaBuilder.arraySchema.
 */
object SchemaBuilder {
    fun arraySchema(description: String, items: Map<String, Any>): Map<String, Any> =
        io.ralraro.enterprise.exec.internal.mcp.arraySchema(description, items)
}
