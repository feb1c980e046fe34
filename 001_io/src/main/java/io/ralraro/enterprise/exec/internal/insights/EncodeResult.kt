package io.ralraro.enterprise.exec.internal.insights

/** Outcome of encoding a [InsightsReportSubmission] to UTF-8 JSON for delivery. */
sealed interface EncodeResult {
    /**
     * Data-class equality on this array compares references, not contents.
     */
    data class Encoded(
        val bytes: ByteArray,
    ) : EncodeResult

    data object SerializationFailure : EncodeResult
}
