/*
 * Records the success-criteria thresholds and whether they were met, and exposes them as a flat
 * map keyed by property name.
 */
package io.ralraro.arazzo.internal.report2

data class ReportSuccessCriteria(
    val criteriaMet: Boolean,
    val minimumThresholdPercentage: Int,
    val maximumSkippedSteps: Int,
    val timeoutInMilliseconds: Long,
    val enforce: Boolean
) {
    /**
     * Values keep their own types in the map, so timeoutInMilliseconds stays a Long and the flags
     * stay Booleans.
     */
    fun toMap(): Map<String, Any> {
        return mapOf(
            "criteriaMet" to criteriaMet,
            "minimumThresholdPercentage" to minimumThresholdPercentage,
            "maximumSkippedSteps" to maximumSkippedSteps,
            "timeoutInMilliseconds" to timeoutInMilliseconds,
            "enforce" to enforce
        )
    }
}
