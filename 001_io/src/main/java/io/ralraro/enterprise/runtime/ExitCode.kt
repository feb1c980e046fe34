/*
 * Exit codes where any failure wins.
 */
package io.ralraro.enterprise.runtime

enum class ExitCode(val code: Int) {
    SUCCESS(0),
    FAILURE(1);

    /**
     * FAILURE absorbs: SUCCESS.combine(FAILURE) is FAILURE, and SUCCESS.combine(SUCCESS) is
     * SUCCESS.
     */
    fun combine(other: ExitCode): ExitCode {
        return when {
            this == FAILURE -> this
            else -> other
        }
    }

    companion object LOOKUP {
        /**
         * Unknown codes, such as 2, map to FAILURE.
         */
        fun fromCode(code: Int): ExitCode {
            return entries.find { it.code == code } ?: FAILURE
        }
    }
}
