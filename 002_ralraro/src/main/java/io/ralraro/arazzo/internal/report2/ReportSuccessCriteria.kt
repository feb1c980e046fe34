/*
 * Records the limits a run is measured against and whether they were met, exposing them as a flat
 * map.
 */
package io.ralraro.arazzo.internal.report2

internal data class ReportSuccessCriteria(
    val criteriaMet: Boolean,
    val minimumThresholdPercentage: Int,
    val maximumSkippedSteps: Int,
    val timeoutInMilliseconds: Long,
    val enforce: Boolean
) {
    /**
     * Every field is non-null, so the map always has all five keys, with the timeout kept as a
     * Long.
     */
    fun toMap() =
        mapOf<String, Any>(
            "criteriaMet" to criteriaMet,
            "minimumThresholdPercentage" to minimumThresholdPercentage,
            "maximumSkippedSteps" to maximumSkippedSteps,
            "timeoutInMilliseconds" to timeoutInMilliseconds,
            "enforce" to enforce
        )
}
