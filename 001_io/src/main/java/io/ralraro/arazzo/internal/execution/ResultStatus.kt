/*
 * Enumerates result statuses, each with a capitalised display label.
 */
package io.ralraro.arazzo.internal.execution

enum class ResultStatus(val label: String) {
    SUCCESS("Success"),
    FAILED("Failed"),
    MIXED("Mixed"),
    SKIPPED("Skipped");
}
