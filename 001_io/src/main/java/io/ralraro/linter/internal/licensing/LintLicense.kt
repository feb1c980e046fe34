/*
 * Builds usage tags from run metadata and passes them to LicenseResolver.utilize. reportLint
 * reports the lint feature with a per-rule category tag, while reportLintRules reports rule
 * listing with the base tags only.
 */
package io.ralraro.linter.internal.licensing

import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.linter.internal.run.LintRunMetadata

fun reportLint(metadata: LintRunMetadata, category: RuleCategory) {
    LicenseResolver.utilize(
        LicensedProduct.ENTERPRISE,
        RalraroFeature.LINT,
        listOf(RalraroProtocol.HTTP),
        ruleTags(metadata, category),
    )
}

fun reportLintRules(metadata: LintRunMetadata) {
    LicenseResolver.utilize(
        LicensedProduct.ENTERPRISE,
        RalraroFeature.GET_LINT_RULES,
        listOf(RalraroProtocol.HTTP),
        baseTags(metadata),
    )
}

fun ruleTags(metadata: LintRunMetadata, category: RuleCategory): Set<String> {
    // Adds exactly one tag to the base set, for example rule-type:built-in.
    return baseTags(metadata) + "rule-type:${category.value}"
}

private fun baseTags(metadata: LintRunMetadata): Set<String> {
    // With no rule sets the tag reads ruleset:custom; otherwise names are comma-joined, as in
    // ruleset:a,b.
    val ruleSets = metadata.ruleSets.ifEmpty { listOf("custom") }
    return setOf(
        "ruleset:${ruleSets.joinToString(",")}",
        "config-origin:${metadata.configOrigin.label}",
        "profile:${metadata.profileName}",
        "invocation:${metadata.invocation.label}",
    )
}
