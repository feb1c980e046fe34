package io.ralraro.studio.internal.core.studio.dto

/** Outcome of a backward compatibility check: scenario counts and the merged issues. */
data class OpenApiBackwardCompatibilityResponse(
    val passed: Int = 0,
    val failed: Int = 0,
    val wip: Int = 0,
    val issues: List<IssueWithExtras> = emptyList(),
) {
    fun incrementPassed() = copy(passed = passed + 1)

    fun incrementFailed() = copy(failed = failed + 1)

    fun incrementWip() = copy(wip = wip + 1)
}
