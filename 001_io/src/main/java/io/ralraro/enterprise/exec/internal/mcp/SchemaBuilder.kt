package io.ralraro.enterprise.exec.internal.mcp

/**
 * Builds a JSON Schema array node; items is embedded as given.
 */
fun arraySchema(description: String, items: Map<String, Any>): Map<String, Any> = mapOf(
    "type" to "array",
    "items" to items,
    "description" to description,
)
