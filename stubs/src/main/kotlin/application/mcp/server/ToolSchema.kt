// Stand-in for the missing shared library: application.mcp.server.toolSchema, stringProperty, typedProperty (written from their callers).
package application.mcp.server

import io.modelcontextprotocol.spec.McpSchema

/** JSON schema of a tool's input: an object with the given properties, of which `required` must be present. */
fun toolSchema(properties: Map<String, Any?>, required: List<String>): McpSchema.JsonSchema =
    McpSchema.JsonSchema("object", properties.mapValues { it.value as Any? }, required, null, null, null)

/** A property of JSON type string. */
fun stringProperty(description: String): Map<String, Any> = typedProperty("string", description)

/** A property of the given JSON type (string, integer, boolean, ...). */
fun typedProperty(type: String, description: String): Map<String, Any> = mapOf("type" to type, "description" to description)
