// Stand-in for the missing shared library: application.backwardCompatibility.CompatibilityResult, UnknownReason (written from their callers).
package application.backwardCompatibility

/** Verdict on a specification with breaking changes, as given by a BackwardCompatibilityCheckHook. */
sealed class CompatibilityResult {
    data object PASSED : CompatibilityResult()
    data object FAILED : CompatibilityResult()
    data class Unknown(val reason: UnknownReason = UnknownReason.UNSPECIFIED) : CompatibilityResult()
}

enum class UnknownReason {
    UNSUPPORTED_PROTOCOL,
    NO_OPERATION_REQUESTS,
    INSIGHTS_CHECK_FAILED,
    LICENSE_UNAVAILABLE,
    UNSPECIFIED,
}
