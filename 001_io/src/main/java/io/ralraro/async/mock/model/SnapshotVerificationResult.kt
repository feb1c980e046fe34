package io.ralraro.async.mock.model

/** Outcome of verifying every tracked channel snapshot of the async mock. */
data class SnapshotVerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList(),
)
