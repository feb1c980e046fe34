/*
 * Holds the JSON reply for listing mock servers: fixed contract fields plus a list of summaries.
 * textContent is a readable rendering of the same list that @JsonIgnore keeps out of the JSON.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

data class MockListResult(
    @param:JsonProperty("contractVersion") @field:JsonProperty("contractVersion") val contractVersion: String = "1",
    @param:JsonProperty("operation") @field:JsonProperty("operation") val operation: String = "list_mock_servers",
    @param:JsonProperty("status") @field:JsonProperty("status") val status: String = "listed",
    @param:JsonProperty("mocks") @field:JsonProperty("mocks") val mocks: List<MockServerSummary>,
    @field:JsonIgnore val textContent: String = defaultListText(mocks)
) {
    private companion object {
        fun defaultListText(mocks: List<MockServerSummary>): String {
            // An empty list gives only this sentence, with no header line.
            if (mocks.isEmpty()) return "No mock servers running."

            // The trailing newline left by the last appendLine is trimmed away.
            return buildString {
                appendLine("Mock servers running:")
                mocks.forEach { entry ->
                    appendLine("- ID: ${entry.mock.mockId} (${entry.mock.mode}, ${entry.state})")
                    // Config and Port lines appear only when set; an entry with two contract paths
                    // prints two Spec lines.
                    entry.mock.configPath?.let { appendLine("  Config: $it") }
                    entry.mock.contractPaths.forEach { appendLine("  Spec: $it") }
                    entry.mock.port?.let { appendLine("  Port: $it") }
                }
            }.trimEnd()
        }
    }
}
