/*
 * Pass/fail status, with each constant carrying its lowercase string form in value.
 */
package io.ralraro.linter.api

enum class LintResultStatus(val value: String) {
    SUCCESS("success"),
    FAILURE("failure"),
}
