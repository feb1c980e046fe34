/*
 * Holds the outcome of a configured example validation run as a Jackson-serialized record, with
 * one entry per target. It can be turned into structured content or into a plain-text failure
 * report capped in length.
 */
package io.ralraro.enterprise.exec.mcp.dto

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.enterprise.exec.internal.results.ExampleValidationResults

data class McpExampleValidationResult(
    @JsonProperty("contractVersion")
    val contractVersion: String,
    @JsonProperty("operation")
    val operation: String,
    @JsonProperty("status")
    val status: String,
    @JsonProperty("configPath")
    val configPath: String,
    @JsonProperty("targets")
    val targets: List<McpExampleValidationTarget>,
    @JsonProperty("diagnostics")
    val diagnostics: List<String>
) {
    fun toStructuredContent(): Map<String, Any?> = ExampleValidationResults.toMap(this)

    fun failureSummary(): String {
        val lines = mutableListOf<String>()
        lines += diagnostics
        // Only targets whose status is not exactly "valid" are reported, e.g. a header "api.yaml
        // (http): invalid" followed by that target's own diagnostics.
        targets
            .filter { target -> target.status != "valid" }
            .forEach { target ->
                lines += "${target.specificationPath} (${target.protocol}): ${target.status}"
                lines += target.diagnostics
            }

        // The fallback applies when no lines were collected or all of them are blank; either text
        // is then cut to MAX_FAILURE_SUMMARY_LENGTH characters.
        val summary = lines.joinToString("\n").ifBlank {
            "Configured example validation failed with status '$status'."
        }

        return summary.take(MAX_FAILURE_SUMMARY_LENGTH)
    }

    private companion object {
        const val MAX_FAILURE_SUMMARY_LENGTH = 8_000
    }
}
