/*
 * Input for one lint run: source text, its path and a profile name.
 */
package io.ralraro.linter.api

data class LintRequest(
    val source: String,
    val sourcePath: String,
    val profile: String
)
