/*
 * Holds counts of test outcomes and formats them as a one-line report.
 */
package io.ralraro.kafka.summary.listener

data class TestSummary(
    private val success: Int,
    private val partialSuccesses: Int,
    private val aborted: Int,
    private val failure: Int
) {
    fun getSuccessCount(): Int = success
    fun getPartialSuccessCount(): Int = partialSuccesses
    fun getAbortedCount(): Int = aborted
    fun getFailureCount(): Int = failure

    val summaryText: String
        get() {
            // Partial successes are left out of the total and only noted after the successes; 3
            // successes, 1 partial, 1 failure and 0 aborted give "Tests run: 4, Successes: 3 (of
            // which 1 are partial), Failures: 1, Errors: 0".
            val testsRun: Int = this.success + this.aborted + this.failure
            val partialSuffix: String =
                if (this.partialSuccesses > 0) {
                    " (of which ${this.partialSuccesses} are partial)"
                } else {
                    ""
                }
            return "Tests run: $testsRun, Successes: ${this.success}$partialSuffix, Failures: ${this.failure}, Errors: ${this.aborted}"
        }
}
