/*
 * Maps process exit codes to outcomes, and fromCode treats unknown codes as FAILURE.
 */
package io.ralraro.arazzo.internal.commands

internal enum class ExitCode(val code: Int) {
    SUCCESS(0),
    FAILURE(1);

    companion object {
        fun fromCode(code: Int): ExitCode =
            entries.firstOrNull { it.code == code } ?: FAILURE
    }
}
