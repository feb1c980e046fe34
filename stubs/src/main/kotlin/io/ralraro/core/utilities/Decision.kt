// Stand-in for the missing shared library: io.ralraro.core.utilities.Decision (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.core.RuleViolationReport
import io.ralraro.test.TestSkipReason

/** Why an item (e.g. a contract test) is skipped: the main reason, and the rule violations behind it. */
data class Reasoning(
    val mainReason: TestSkipReason,
    val otherReasons: List<TestSkipReason> = emptyList(),
    val ruleViolationReport: RuleViolationReport = RuleViolationReport(),
) {
    fun toRuleViolationReport(): RuleViolationReport = ruleViolationReport
}

/** Whether an item of type [T], made from [C], is run ([Execute]) or skipped ([Skip]). */
sealed interface Decision<T, C> {
    val context: C

    data class Execute<T, C>(val value: T, override val context: C) : Decision<T, C>

    data class Skip<T, C>(val reasoning: Reasoning, override val context: C) : Decision<T, C>
}
