// Stand-in for the missing shared library: io.ralraro.core.Results (written from its callers).
package io.ralraro.core

data class Results(val results: List<Result> = emptyList()) {
    fun success(): Boolean = results.all { it is Result.Success }

    /** The same results with repeats removed. */
    fun distinct(): Results = Results(results.distinct())

    fun withoutIgnorableFailures(): Results = Results(results.filterNot { it is Result.Failure && it.isPartial })

    /** Success when there are no failures (also when the list is empty), else one failure holding them all. */
    fun toResultIfAnyWithCauses(): Result {
        val failures = results.filterIsInstance<Result.Failure>()
        return if (failures.isEmpty()) Result.Success() else Result.Failure.fromFailures(failures)
    }

    /** Like toResultIfAnyWithCauses, but an empty list is a failure. */
    fun toResultIfAnyWithCausesOrFailure(): Result =
        if (results.isEmpty()) Result.Failure("No results found") else toResultIfAnyWithCauses()

    fun distinctReport(): String =
        results.filterIsInstance<Result.Failure>().map { it.reportString() }.distinct().joinToString("\n\n")
}
