/*
 * Pairs a Config with its branch; commit SHA and path default to empty strings.
 */
package io.ralraro.linter.api

data class ResolvedRepositoryConfig(
    val config: Config,
    val branch: String,
    val commitSha: String = "",
    val configPath: String = ""
)
