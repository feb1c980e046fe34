/*
 * Derives a maturity level for one spec version from the rules configured for it and the problems
 * a run produced. assess returns null when the version has no rule maturities. Otherwise it
 * collects the ids of rules with a live problem and hands them to resolveLevel, which climbs from
 * baseline through silver, gold and platinum.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.run.LintRunContext
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.MaturityAssessment
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal object MaturityAssessor {
    fun assess(context: LintRunContext, specVersion: OpenApiSpecVersion, problems: List<LintProblem>): MaturityAssessment? {
        val ruleMaturities = context.getRuleMaturities(specVersion)
            .takeIf { it.isNotEmpty() }
            ?: return null

        // Holds ids of rules with at least one problem that is neither ignored nor at severity
        // off; several problems from one rule collapse to one id.
        val ignoredRuleIds = problems
            .filter { !it.ignored && it.severity != LintSeverity.off }
            .map { it.ruleId }
            .toSet()

        return MaturityAssessment(resolveLevel(ruleMaturities, ignoredRuleIds))
    }

    private fun resolveLevel(
        ruleMaturities: Map<String, RuleMaturityLevel>,
        ignoredRuleIds: Set<String>
    ): RuleMaturityLevel {
        // Baseline holds only if some baseline rule is absent from the set; with no baseline
        // rules, or all of them in it, the result is non_conformant.
        if (hasLevelUnignored(ruleMaturities, RuleMaturityLevel.baseline, ignoredRuleIds).not())
            return RuleMaturityLevel.non_conformant

        var currentLevel = RuleMaturityLevel.baseline
        // Example: baseline rules A and B, silver C, gold D, findings only on D. Silver is reached
        // via C, gold adds nothing since D is in the set, and platinum stops on D below it, giving
        // silver.
        for (level in ruleMaturityLevels) {
            if (hasIgnoredBelow(ruleMaturities, level, ignoredRuleIds)) return currentLevel
            if (hasLevelUnignored(ruleMaturities, level, ignoredRuleIds)) currentLevel = level
        }

        return currentLevel
    }

    private fun hasLevelUnignored(
        ruleMaturities: Map<String, RuleMaturityLevel>,
        level: RuleMaturityLevel,
        ignoredRuleIds: Set<String>
    ): Boolean {
        return ruleMaturities.any { (ruleId, maturity) -> maturity == level && ruleId !in ignoredRuleIds }
    }

    private fun hasIgnoredBelow(
        ruleMaturities: Map<String, RuleMaturityLevel>,
        level: RuleMaturityLevel,
        ignoredRuleIds: Set<String>
    ): Boolean {
        // Uses the ordering of RuleMaturityLevel, so a rule at any lower level, baseline included,
        // ends the climb.
        return ruleMaturities.any { (ruleId, maturity) -> maturity < level && ruleId in ignoredRuleIds }
    }

    private val ruleMaturityLevels = listOf(
        RuleMaturityLevel.silver,
        RuleMaturityLevel.gold,
        RuleMaturityLevel.platinum
    )
}
