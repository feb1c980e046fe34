/*
 * Lists the two approval outcomes, each of which toMap turns into a map holding just its value.
 */
package io.ralraro.arazzo.internal.report2

enum class ApprovalStatus(val value: String) {
    APPROVED("approved"),
    REJECTED("rejected");
    fun toMap(): Map<String, Any> {
        return mapOf("value" to value)
    }
}
