/*
 * Pairs a parsed LintConfig with the problems found while parsing it.
 */
package io.ralraro.linter.internal.config

import io.ralraro.linter.internal.model.LintConfig

internal data class ConfigParseResult(
    val lintConfig: LintConfig,
    val problems: List<String>
)
