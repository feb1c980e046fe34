/*
 * Maps command results to process exit codes, and fromCode turns any unknown code into FAILURE.
 */
package io.ralraro.arazzo.internal.cli.commands

enum class ExitCode(val code: Int) {
    SUCCESS(0),
    FAILURE(1);

    companion object {
        fun fromCode(code: Int): ExitCode = entries.firstOrNull { it.code == code } ?: FAILURE
    }
}
