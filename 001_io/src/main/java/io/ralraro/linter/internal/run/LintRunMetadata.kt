/*
 * Run details: rule sets, config origin, profile and invocation; the defaults describe a local CLI
 * run.
 */
package io.ralraro.linter.internal.run

data class LintRunMetadata(
    val ruleSets: List<String> = emptyList(),
    val configOrigin: ConfigOrigin = ConfigOrigin.LOCAL,
    val profileName: String = "default",
    val invocation: Invocation = Invocation.CLI,
)
