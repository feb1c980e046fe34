/*
 * Outcome of a run, each paired with its display label.
 */
package io.ralraro.arazzo.internal.flow

enum class ResultStatus(val label: String) {
    SUCCESS("Success"),
    FAILED("Failed"),
    MIXED("Mixed"),
    SKIPPED("Skipped");
}
