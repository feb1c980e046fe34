/*
 * Turns a failed Result into a text report plus the failure details it was built from. Details are
 * grouped by the JSON path derived from their breadcrumbs. When one path holds several failures
 * and some of them carry template rule violations, only those are kept. FailureReportBuilder
 * exposes the same extension as an object method.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.core.BreadCrumbToJsonPathConverter
import io.ralraro.core.FailureReport
import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.Result
import io.ralraro.enterprise.template.failure.TemplateRuleViolation

fun Result.Failure.buildReport(): Pair<String, List<MatchFailureDetails>> {
    val matchFailureDetailList = toMatchFailureDetailList()
    val aggregatedMatchFailureDetails = groupByJsonPath(matchFailureDetailList)
    val failureReport = FailureReport(contractPath, null, scenario = scenario, errors = aggregatedMatchFailureDetails)
    return failureReport.toText() to aggregatedMatchFailureDetails
}

/**
 * Groups keep first-seen order. For example, a path with three failures, only one of which has a
 * rule violation, keeps just that one, while a path with none keeps all three.
 */
private fun groupByJsonPath(matchFailureDetails: List<MatchFailureDetails>): List<MatchFailureDetails> {
    val breadCrumbConverter = BreadCrumbToJsonPathConverter()
    val grouped = matchFailureDetails.groupBy { breadCrumbConverter.toJsonPath(it.breadCrumbs) }

    return grouped.values.flatMap { failuresForPath ->
        if (failuresForPath.size == 1) return@flatMap failuresForPath

        val failuresWithRuleViolations = failuresForPath.filter(::hasRuleViolation)
        if (failuresWithRuleViolations.isNotEmpty()) failuresWithRuleViolations else failuresForPath
    }
}

/**
 * Returns false without a report, and true if any TemplateRuleViolation entry appears in its
 * violations.
 */
private fun hasRuleViolation(details: MatchFailureDetails): Boolean {
    val ruleViolationReport = details.ruleViolationReport ?: return false
    return TemplateRuleViolation.entries.any(ruleViolationReport.ruleViolations::contains)
}

object FailureReportBuilder {
    fun buildReport(failure: Result.Failure): Pair<String, List<MatchFailureDetails>> = failure.buildReport()
}
