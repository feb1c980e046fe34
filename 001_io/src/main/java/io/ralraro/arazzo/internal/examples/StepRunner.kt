/*
 * Works out, for one workflow step, which scenarios and which assertion an example should use,
 * then narrows an output schema to fit that assertion. resolveValue and resolveList both call
 * evaluateCriteria. It checks the shared ExtendedContext first for the step itself, then for its
 * onSuccess and onFailure actions, and otherwise falls back to the step's own success criteria.
 * The chosen assertion is then passed to matchOutputs, which turns the fixes it computes into
 * exact-value or existence constraints on the schema. The companion picks the concrete runner for
 * each step type and holds the shared pattern updaters.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ScenarioOutcome
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.criteria.CriteriaHandler
import io.ralraro.arazzo.internal.criterion.parse.CriterionParser
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.condition.NullState
import io.ralraro.arazzo.internal.condition.CompositeCondition
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.candidate.ConditionCandidates
import io.ralraro.arazzo.internal.execution.Expectation
import io.ralraro.arazzo.internal.engine.expression.PatternResolver
import io.ralraro.arazzo.internal.engine.expression.ExistencePatternResolver
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.engine.expression.PatternUpdater
import io.ralraro.arazzo.internal.update.PlaceholderResolver
import io.ralraro.arazzo.internal.update.ValueTypeDispatcher
import io.ralraro.arazzo.internal.update.ValueUpdater
import io.ralraro.arazzo.internal.conversion.toValue
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern

internal sealed interface StepRunner<T : ArazzoStep> {
    val workflow: ArazzoWorkflow
    val step: T

    fun run(
        context: ExtendedContext,
        partials: List<PartialExample<ArazzoStep>>
    ): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>>

    /**
     * The failure flag from evaluateCriteria is dropped here, because a single scenario has no
     * failure variant to add.
     */
    fun <T> resolveValue(context: ExtendedContext, outcome: ScenarioOutcome.Single<T>): Pair<T, Assertion?>? {
        val (_, assertion) = evaluateCriteria(context)
        return outcome.scenario to assertion
    }

    /**
     * When failure is simulated, failure outcomes are appended after the success ones. For
     * example, success [a] and failure [b] give [a, b]; otherwise the result is just [a].
     */
    fun <T> resolveList(context: ExtendedContext, outcome: ScenarioOutcome.ByOutcome<T>): Pair<List<T>, Assertion?>? {
        val (simulateFailure, assertion) = evaluateCriteria(context)
        val scenarios = if (simulateFailure) outcome.success + outcome.failure else outcome.success
        return scenarios to assertion
    }

    /**
     * Each parameter value is resolved through the placeholder resolver and stored back as a
     * literal, so later steps see concrete values rather than expressions.
     */
    fun resolveParameters(resolver: PlaceholderResolver): List<StepParameter> {
        return step.parameters.map {
            val resolvedValue = resolver.resolve(it.value.toValue())
            it.copy(value = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.from(resolvedValue)))
        }
    }

    fun matchOutputs(
        schema: Pattern,
        assertion: Assertion?,
        resolver: Resolver,
        conditionResolver: ConditionResolver
    ): ConditionAdjustedPattern {
        // With no assertion there are no fixes, so the schema is returned unchanged.
        val fixes = assertion?.evaluate(ConditionCandidates(schema, resolver), conditionResolver) ?: emptyMap()
        val resultPattern = fixes.entries.fold(schema as Pattern?) { patternToUpdate, (path, value) ->
            when {
                // Once an update yields null, every later fix is skipped and the result falls back
                // to NoBodyPattern.
                patternToUpdate == null -> null
                // NOT_NULL needs no change to the pattern; any other NullState reshapes the path
                // through the existence resolver.
                value is NullState -> {
                    when (value) {
                        NullState.NOT_NULL -> patternToUpdate
                        else -> existenceMatcher.resolveByPath(patternToUpdate, path, resolver)
                    }
                }

                else -> exactMatcher.updateAtPath(
                    patternToUpdate, path, ExactValuePattern(value.toValue()), resolver
                )
            }
        } ?: NoBodyPattern
        return ConditionAdjustedPattern(resultPattern, fixes)
    }

    // First: whether failure outcomes are included as well; second: the assertion to apply.
    private fun evaluateCriteria(context: ExtendedContext): Pair<Boolean, Assertion?> =
        evaluateFlow(context) ?: evaluateActions(context) ?: (false to step.successCriteria.let(::combineCriteria))

    /**
     * A null result means the context says nothing usable about the step, so evaluateCriteria
     * moves on to the actions.
     */
    private fun evaluateFlow(context: ExtendedContext): Pair<Boolean, Assertion?>? {
        val assert = context.findStep(workflow, step) ?: return null
        if (assert.expectation == Expectation.SKIP) return null
        // Under a FAIL expectation the success criteria are inverted. If none of them parse, the
        // flow gives no answer and evaluation falls through.
        val criteria = step.successCriteria.let { combineCriteria(it, inverted = assert.expectation == Expectation.FAIL) } ?: return null
        return (assert.expectation == Expectation.FAIL) to criteria
    }

    private fun evaluateActions(context: ExtendedContext): Pair<Boolean, Assertion?>? {
        // Success actions are checked before failure actions, and the first match that is not SKIP
        // decides the result.
        val actions = step.onSuccess + step.onFailure
        for (action in actions) {
            val isSuccess = action is ArazzoSuccessAction
            val assert = context.findStep(workflow, step, action) ?: continue
            if (assert.expectation == Expectation.SKIP) continue
            // A matched failure action sets the flag to true, so resolveList also includes failure
            // outcomes.
            return !isSuccess to buildCriteria(isSuccess, action.criteria, assert.expectation)
        }
        return null
    }

    /**
     * The step's success criteria form the base, inverted when a failure action is taken. The
     * action's own criteria are inverted when the expectation is FAIL. Both parts are ANDed, and
     * if neither exists the result is null.
     */
    private fun buildCriteria(isSuccess: Boolean, criteria: List<Criteria>, expectation: Expectation?): Assertion? {
        val base = if (isSuccess) {
            step.successCriteria.let(::combineCriteria)
        } else {
            step.successCriteria.let { combineCriteria(it, inverted = true) }
        }
        val action = criteria.let { combineCriteria(it, inverted = expectation == Expectation.FAIL) }
        return listOfNotNull(base, action).let {
            when (it.size) {
                0 -> null
                1 -> it.first()
                else -> CompositeCondition(it, CompositeCondition.Junction.AND)
            }
        }
    }

    private fun combineCriteria(criteria: List<Criteria>, inverted: Boolean = false): Assertion? {
        return criteria.mapNotNull {
            // A criterion whose condition does not parse successfully is dropped rather than
            // failing the whole step.
            if (CriterionParser.parse(it.condition) is CriterionResult.Success) CriteriaHandler.create(it) else null
        }.let {
            when (it.size) {
                0 -> null
                1 -> it.first()
                else -> CompositeCondition(it, CompositeCondition.Junction.AND)
            }
        }.let {
            // Inversion is applied to the combined AND, not to each criterion. An empty set stays
            // null even when inverted.
            if (inverted) it?.inverse() else it
        }
    }

    companion object {
        private val exactMatcher: PatternUpdater = PatternUpdater()
        private val existenceMatcher: ExistencePatternResolver = ExistencePatternResolver()
        val bodyMatcher = PatternPathResolver(PatternResolver())
        val pathMatcher: ValueUpdater = ValueUpdater(ValueTypeDispatcher())

        /**
         * This when has no else branch, so it compiles only while these four types cover every
         * ArazzoStep.
         */
        fun create(workflow: ArazzoWorkflow, step: ArazzoStep, resolver: ConditionResolver): StepRunner<*> {
            return when (step) {
                is HttpStep -> PartialExampleGenerator(workflow, step, resolver)
                is AsyncStep -> ExampleStepGenerator(workflow, step, resolver)
                is GraphQLStep -> StepExampleGenerator(workflow, step, resolver)
                is GrpcStep -> GrpcStepRunner(workflow, step, resolver)
            }
        }
    }
}
