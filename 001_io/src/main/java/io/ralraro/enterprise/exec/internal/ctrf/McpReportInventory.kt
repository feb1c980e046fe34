package io.ralraro.enterprise.exec.internal.ctrf

/**
 * Role defaults to "sut". Any diagnostic, or no artifacts at all, makes the inventory unusable
 * whatever its role.
 */
data class McpReportInventory(
    val artifacts: List<McpReportArtifact>,
    val summaries: List<TestSummary>,
    val diagnostics: List<String>,
    val executedTests: Int,
    val failedTests: Int,
    val skippedTests: Int,
    val role: String = "sut",
) {
    // A "sut" inventory also needs at least one executed test to count as usable
    val isUsable: Boolean
        get() = diagnostics.isEmpty() && artifacts.isNotEmpty() && (role != "sut" || executedTests > 0)
}
