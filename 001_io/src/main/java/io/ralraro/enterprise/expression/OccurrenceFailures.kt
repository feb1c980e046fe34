/*
 * Converts occurrences into failures carrying the kind's message, with the JSON pointer text as
 * breadcrumb.
 */
package io.ralraro.enterprise.expression

import io.ralraro.core.Result

fun SpecialExpressionOccurrence.toFailure(): Result.Failure {
    return Result.Failure(kind.message).breadCrumb(pointer.toString())
}

fun Iterable<SpecialExpressionOccurrence>.toResult() : Result {
    return Result.fromFailures(this.map { it.toFailure() })
}
