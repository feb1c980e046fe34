/*
 * Maps process exit codes; fromCode turns any unknown integer, such as 2, into FAILURE.
 */
package io.ralraro.arazzo.internal.cli

enum class ExitCode(val code: Int) {
    SUCCESS(0),
    FAILURE(1);

    companion object {
        fun fromCode(code: Int): ExitCode {
            return ExitCode.entries.find { it.code == code } ?: FAILURE
        }
    }
}
