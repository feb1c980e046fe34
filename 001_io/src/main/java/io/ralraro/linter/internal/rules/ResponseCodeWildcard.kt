/*
 * Turns a status code such as "404" into "4XX"; any other string passes through unchanged.
 */
package io.ralraro.linter.internal.rules

object ResponseCodeWildcard {
    fun toStatusWildcard(code: String): String {
        return if (!Regex("[1-5][0-9][0-9]").matches(code)) code else "${code[0]}XX"
    }
}
