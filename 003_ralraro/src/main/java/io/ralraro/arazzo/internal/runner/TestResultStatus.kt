/*
 * Outcome of a test result, each paired with its display label.
 */
package io.ralraro.arazzo.internal.runner

enum class TestResultStatus(val label: String) {
    SUCCESS("Success"),
    FAILED("Failed"),
    MIXED("Mixed"),
    SKIPPED("Skipped");
}
