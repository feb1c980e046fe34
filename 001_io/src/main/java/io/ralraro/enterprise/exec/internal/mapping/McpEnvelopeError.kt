/*
 * Pairs a human-readable failure message with the structured test envelope that describes the same
 * failure.
 */
package io.ralraro.enterprise.exec.internal.mapping

import io.ralraro.enterprise.exec.mcp.dto.McpTestEnvelope

data class McpEnvelopeError(val text: String, val envelope: McpTestEnvelope)
