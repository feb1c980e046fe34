/*
 * Holds a tool reply's display text, its error flag and its structured content as a string-keyed
 * map.
 */
package io.ralraro.enterprise.exec.internal.mapping

data class McpTestToolResult(val text: String, val isError: Boolean, val structuredContent: Map<String, Any?>)
