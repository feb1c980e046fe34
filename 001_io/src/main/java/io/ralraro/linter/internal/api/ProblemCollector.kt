/*
 * Accumulates lint problems in insertion order. Both add paths pass through ignoreIfOff, so a
 * problem with severity off is kept but marked ignored rather than dropped.
 */
package io.ralraro.linter.internal.api

import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.SourceLocation

class ProblemCollector {
    private val problems: MutableList<LintProblem> = mutableListOf()

    fun add(problem: LintProblem) {
        problems.add(ignoreIfOff(problem))
    }

    /**
     * Wraps the single location in a list and stores reportOn as the problem's from field.
     */
    fun addProblem(
        ruleId: String,
        severity: LintSeverity,
        message: String,
        location: SourceLocation,
        reportOn: SourceLocation? = null,
    ) {
        add(
            LintProblem(
                ruleId = ruleId,
                severity = severity,
                message = message,
                location = listOf(location),
                from = reportOn,
            ),
        )
    }

    /**
     * Returns a copy, so a list already handed out does not change with later additions.
     */
    fun getProblems(): List<LintProblem> = problems.toList()

    private fun ignoreIfOff(problem: LintProblem): LintProblem =
        when (problem.severity) {
            LintSeverity.off -> problem.copy(ignored = true)
            else -> problem
        }
}
