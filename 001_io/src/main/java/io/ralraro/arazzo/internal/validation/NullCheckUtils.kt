/*
 * Reports whether a criteria list holds a null or not-null check for a key, by asking WorkflowStep
 * for a matching "key == null" or "key != null" parameter.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.workflow.WorkflowStep

fun List<Criteria>.isNullCheck(key: String): Boolean =
    with(WorkflowStep) { this@isNullCheck.hasMatchingParam("$key == null") } ||
        with(WorkflowStep) { this@isNullCheck.hasMatchingParam("$key != null") }

/**
 * True when at least one key has such a check, so calling it with no keys gives false.
 */
fun List<Criteria>.containsNullCheck(vararg keys: String): Boolean =
    keys.any { key -> isNullCheck(key) }

object NullCheckUtils {
    fun containsNullCheck(criteria: List<Criteria>, vararg keys: String): Boolean = criteria.containsNullCheck(*keys)
}
