package io.ralraro.arazzo.internal.condition

import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConditionEvaluationTest {
    private val noCandidates = CandidateSource.DEFAULT

    @Test
    fun `a matcher takes the first candidate that satisfies it, else generates one from the operator`() {
        val ageAbove5 = ValueMatcher("age", NumericOperator.GREATER_THAN, 5)

        val fromCandidates = ageAbove5.evaluate(CandidateSource.fromMap(mapOf("age" to listOf(3, 7, 9))), ConditionResolver())
        val generated = ageAbove5.evaluate(noCandidates, ConditionResolver())

        assertEquals(mapOf("age" to 7), fromCandidates)
        assertEquals(mapOf("age" to 6), generated)
    }

    @Test
    fun `inverse turns an operator into its negation and back`() {
        val statusOk = ValueMatcher("status", StringOperator.EQUALS, "ok")

        assertEquals(mapOf("status" to "okX"), statusOk.inverse().evaluate(noCandidates, ConditionResolver()))
        assertEquals(statusOk, statusOk.inverse().inverse())
        assertEquals(NumericOperator.GREATER_THAN_OR_EQUAL, ValueMatcher("n", NumericOperator.LESS_THAN, 1).inverse().operator)
    }

    @Test
    fun `the inverse of a regex match accepts the values the pattern rejects and turns back into the match`() {
        val lowercase = ValueMatcher("code", StringOperator.REGEX, "[a-z]+")
        val candidates = CandidateSource.fromMap(mapOf("code" to listOf("abc", "A1")))

        assertEquals(mapOf("code" to "A1"), lowercase.inverse().evaluate(candidates, ConditionResolver()))
        assertEquals(lowercase, lowercase.inverse().inverse())
    }

    @Test
    fun `AND on one path finds a value meeting every matcher, and fails when none can`() {
        val between = CompositeCondition(
            listOf(ValueMatcher("age", NumericOperator.GREATER_THAN, 5), ValueMatcher("age", NumericOperator.LESS_THAN, 8)),
            CompositeCondition.Junction.AND,
        )
        val impossible = CompositeCondition(
            listOf(ValueMatcher("age", NumericOperator.GREATER_THAN, 10), ValueMatcher("age", NumericOperator.LESS_THAN, 5)),
            CompositeCondition.Junction.AND,
        )

        assertEquals(mapOf("age" to 7), between.evaluate(CandidateSource.fromMap(mapOf("age" to listOf(3, 9, 7))), ConditionResolver()))
        assertEquals(mapOf("age" to 6), between.evaluate(noCandidates, ConditionResolver()))
        assertThrows<ContractException> { impossible.evaluate(noCandidates, ConditionResolver()) }
    }

    @Test
    fun `inverting an AND gives an OR of the inverted parts, which stops at the first that works`() {
        val both = CompositeCondition(
            listOf(ValueMatcher("status", StringOperator.EQUALS, "ok"), ValueMatcher("code", NumericOperator.EQUALS, 200)),
            CompositeCondition.Junction.AND,
        )

        assertEquals(mapOf("status" to "ok", "code" to 200), both.evaluate(noCandidates, ConditionResolver()))
        assertEquals(mapOf("status" to "okX"), both.inverse().evaluate(noCandidates, ConditionResolver()))
    }

    @Test
    fun `a strict resolver refuses to invent a value when no candidate matches`() {
        val strict = ConditionResolver(strict = true)
        val matcher = ValueMatcher("status", StringOperator.EQUALS, "ok")

        assertThrows<ContractException> { matcher.evaluate(CandidateSource.fromMap(mapOf("status" to listOf("bad"))), strict) }
        assertEquals(mapOf("status" to "ok"), matcher.evaluate(CandidateSource.fromMap(mapOf("status" to listOf("ok"))), strict))
    }
}
