package io.ralraro.enterprise.exec.internal.insights

/** Outcome of measuring a [InsightsReportSubmission]'s serialized size against the queue's byte cap. */
sealed interface MeasureResult {
    data class Measured(
        val byteCount: Int,
    ) : MeasureResult

    /**
     * Returned when the payload exceeds the cap or Int.MAX_VALUE bytes.
     */
    data object CapacityExceeded : MeasureResult

    data object SerializationFailure : MeasureResult
}
