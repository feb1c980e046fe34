/*
 * Pairs a license status with the remedy text a user should follow.
 */
package io.ralraro.enterprise.exec.internal.mcp2

data class McpLicenseCheckResult(
    val status: McpLicenseStatus,
    val remedy: String,
) {
    val isValid: Boolean get() = status == McpLicenseStatus.VALID

    /**
     * The map carries a fixed contract version "1" and the status's lowercase value, so
     * INSUFFICIENT appears as "insufficient".
     */
    fun toMap(): Map<String, String> =
        mapOf(
            "contractVersion" to "1",
            "status" to status.value,
            "remedy" to remedy,
        )
}
