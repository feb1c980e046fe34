/*
 * Holds a report's success thresholds and whether they were met, exposed as a string-keyed map.
 */
package io.ralraro.arazzo.internal.htmlreport

data class ReportSuccessCriteria(
    val criteriaMet: Boolean,
    val minimumThresholdPercentage: Int,
    val maximumSkippedSteps: Int,
    val timeoutInMilliseconds: Long,
    val enforce: Boolean,
) {
    /**
     * Keys match the property names one to one, and all five values are non-null, so none are
     * dropped.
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
