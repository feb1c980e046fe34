/*
 * Lists operational states of the lint server: license expiry, shutdown and blocked insights.
 */
package io.ralraro.enterprise.exec.linter.codes

enum class LintServerOperationalCode {
    LICENSE_EXPIRING,
    LICENSE_EXPIRED,
    SHUTTING_DOWN,
    INSIGHTS_BLOCKED,
}
