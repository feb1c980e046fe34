/*
 * Defines the two approval outcomes, each exposing its lowercase value as a one-entry map.
 */
package io.ralraro.arazzo.internal.htmlreport

enum class ApprovalStatus(val value: String) {
    APPROVED("approved"), REJECTED("rejected");

    fun toMap(): Map<String, Any> = mapOf("value" to value)
}
