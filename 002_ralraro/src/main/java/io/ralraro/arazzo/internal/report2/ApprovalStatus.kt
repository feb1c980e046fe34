/*
 * Defines two approval outcomes, each rendered as a map holding its lowercase value.
 */
package io.ralraro.arazzo.internal.report2

internal enum class ApprovalStatus(val value: String) {

    APPROVED("approved"),
    REJECTED("rejected");

    fun toMap() = mapOf<String, Any>("value" to value)
}
