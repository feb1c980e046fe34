/*
 * Resolves the current license and maps it, or any exception thrown while resolving it, to a
 * status with a remedy message. check never lets an Exception subclass escape, so callers always
 * get a result they can report.
 */
package io.ralraro.enterprise.exec.internal.mcp2

import io.ralraro.license.core.LicenseExpiredException
import io.ralraro.license.core.LicenseNotFoundException
import io.ralraro.license.core.LicenseNotYetValidException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType

object McpLicenseChecker {
    fun check(): McpLicenseCheckResult =
        try {
            val license = LicenseResolver.license()
            // Expiry is tested before type, so an expired OSS license reports INVALID, not
            // INSUFFICIENT.
            when {
                license.isExpired() ->
                    result(McpLicenseStatus.INVALID, "Renew or replace the expired license in the MCP server environment.")
                license.licenseType == LicenseType.OSS ->
                    result(McpLicenseStatus.INSUFFICIENT, "Configure an active Ralraro Enterprise or trial license in the MCP server environment.")
                else -> result(McpLicenseStatus.VALID, "No action required.")
            }
        } catch (error: LicenseNotFoundException) {
            // A missing license is UNAVAILABLE, while an OSS license is INSUFFICIENT, yet both get
            // the same remedy.
            result(McpLicenseStatus.UNAVAILABLE, "Configure an active Ralraro Enterprise or trial license in the MCP server environment.")
        } catch (error: LicenseExpiredException) {
            result(McpLicenseStatus.INVALID, "Renew or replace the expired license in the MCP server environment.")
        } catch (error: LicenseNotYetValidException) {
            result(McpLicenseStatus.INVALID, "Use a license whose validity period has started.")
        } catch (error: Exception) {
            result(McpLicenseStatus.UNAVAILABLE, "Check license configuration and server connectivity, then retry.")
        }

    private fun result(
        status: McpLicenseStatus,
        remedy: String,
    ): McpLicenseCheckResult = McpLicenseCheckResult(status, remedy)
}
