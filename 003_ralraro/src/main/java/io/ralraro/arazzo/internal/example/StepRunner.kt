/*
 * Runs an Arazzo step over example data and picks both the scenario partition to use and the
 * combined criterion those scenarios must meet. run first asks the context for an expectation on
 * the step itself. Next it tries the step's onSuccess and onFailure actions. Failing both, it
 * falls back to the success scenarios with the plain success criteria. Criteria are joined with
 * AND after those mentioning statusCode are dropped, and may be negated. applyCriteria folds the
 * evaluated criterion map into a pattern with path visitors shared through the companion.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.PartitionedScenarios
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.condition.CompoundCondition
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.condition.NullCheck
import io.ralraro.arazzo.internal.criteria.Identifier
import io.ralraro.arazzo.internal.criteria.ExpressionParser
import io.ralraro.arazzo.internal.criteria.CriteriaStrategy
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.path.toValue2
import io.ralraro.arazzo.internal.pathpattern.PathLookupVisitor
import io.ralraro.arazzo.internal.pathpattern.PathPatternResolver
import io.ralraro.arazzo.internal.pathpattern.PathUpdateVisitor
import io.ralraro.arazzo.internal.pathpattern.PatternResolver
import io.ralraro.arazzo.internal.update.ExampleResolverContext
import io.ralraro.arazzo.internal.update.NodeMapper
import io.ralraro.arazzo.internal.update.TypeDispatcher
import io.ralraro.arazzo.internal.runner.ExpectedOutcome
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

internal interface StepRunner<T: ArazzoStep> {
    val spec: ArazzoWorkflow

    val step: T

    fun execute(context: ExtendedContext, examples: List<PartialExampleData<*>>): Pair<ExtendedContext, List<PartialExampleData<*>>>

    fun <T> run(
        context: ExtendedContext,
        scenarios: PartitionedScenarios<T>,
    ): Pair<List<T>, Criterion?>? {
        // The elvis chain sets precedence, so a step-level expectation beats follow-up actions.
        // The success list is returned only when both yield null, and its criterion may be null
        // when no usable criteria remain.
        return evaluateStepAction(context, scenarios)
            ?: evaluateFollowUpActions(context, scenarios)
            ?: Pair(scenarios.success, combineCriteria(step.successCriteria, invert = false))
    }

    fun resolveParameters(context: ExampleResolverContext): List<Parameter> {
        return step.parameters.map { param ->
            val value = context.visit(param.value.toValue()) as Value
            param.copy(value = ExpressionOrValue(ArazzoValue.from(value)))
        }
    }

    fun applyCriteria(pattern: Pattern, criteria: Criterion, resolver: Resolver): Pattern? {
        // The criterion is evaluated with no input values, and each path-to-value entry narrows
        // the pattern in turn. Once a step yields null, later entries are skipped and null is
        // returned.
        return criteria.evaluate(emptyMap(), ConditionResolver()).entries.fold<Map.Entry<String, Any>, Pattern?>(pattern) { accPattern, (criterion, value) ->
            if (accPattern == null) return@fold null
            val result = when {
                value is NullCheck -> {
                    // A NOT_NULL check keeps the pattern unchanged; any other NullCheck goes to
                    // the presence lookup at that path.
                    if (value == NullCheck.NOT_NULL) accPattern
                    else presenceMatcher.resolvePath(accPattern, criterion, resolver)
                }
                else -> {
                    // Any other value becomes an exact-value pattern placed at the criterion path.
                    exactMatcher.resolvePath(accPattern, criterion, ExactValuePattern(value.toValue2()), resolver)
                }
            }
            result
        }
    }

    private fun combineCriteria(criteria: List<Criteria>, invert: Boolean): Criterion? {
        // Example: three criteria, one using statusCode, leave two joined by AND. A single
        // survivor is returned as is. None gives null, so invert then has no effect.
        return criteria.fold(emptyList<Criterion>()) { acc, cur ->
            // Criteria that reference statusCode are skipped
            if (ExpressionParser.parse(cur.condition).usesIdentifier(Identifier("statusCode"))) return@fold acc
            acc + CriteriaStrategy.from(cur)
        }.let { list ->
            when {
                list.isEmpty() -> null
                list.size == 1 -> list.first()
                else -> CompoundCondition(list, CompoundCondition.LogicalOperator.AND)
            }?.let { if (invert) it.negate() else it }
        }
    }

    private fun <T> evaluateStepAction(context: ExtendedContext, scenarios: PartitionedScenarios<T>): Pair<List<T>, Criterion>? {
        // No matching expectation, or SKIP, lets the follow-up actions decide instead.
        val expectation = context.matchesStep(spec, step) ?: return null
        if (expectation.expectation == ExpectedOutcome.SKIP) return null
        // FAIL negates the success criteria so that scenarios must break them. If no criteria
        // survive filtering, this path also returns null.
        val criterion = combineCriteria(step.successCriteria, invert = expectation.expectation == ExpectedOutcome.FAIL) ?: return null
        val list = if (expectation.expectation == ExpectedOutcome.PASS) scenarios.success else scenarios.failure
        return Pair(list, criterion)
    }

    private fun <T> evaluateFollowUpActions(context: ExtendedContext, scenarios: PartitionedScenarios<T>): Pair<List<T>, Criterion>? {
        // onSuccess actions come before onFailure ones, and the first action producing a result
        // wins.
        val actions = step.onSuccess + step.onFailure

        return actions.firstNotNullOfOrNull { action ->
            val expectation = context.matchesStep(spec, step, action) ?: return@firstNotNullOfOrNull null
            if (expectation.expectation == ExpectedOutcome.SKIP) return@firstNotNullOfOrNull null

            val isSuccessAction = action is SuccessAction
            val isPassingScenario = expectation.expectation == ExpectedOutcome.PASS
            val scenarios = if (isSuccessAction) scenarios.success else scenarios.failure
            // The list depends only on the action kind. Negation follows xor: PASS with a success
            // action keeps it (true xor true), while FAIL with a success action negates it. PASS
            // with a failure action negates it, and FAIL with a failure action keeps it.
            val criterion = combineCriteria(action.criteria, invert = isPassingScenario xor isSuccessAction) ?: return@firstNotNullOfOrNull null

            return@firstNotNullOfOrNull Pair(scenarios, criterion)
        }
    }

    companion object {
        private val exactMatcher = PathUpdateVisitor()
        private val presenceMatcher = PathLookupVisitor()
        val ruleSet = PathPatternResolver(PatternResolver())
        val nodeMapper = NodeMapper(TypeDispatcher())

        /**
         * HTTP steps get PartialExampleGenerator and async steps get StepExampleBuilder.
         */
        fun createRunner(spec: ArazzoWorkflow, step: ArazzoStep): StepRunner<*> {
            return when(step) {
                is HttpStep -> PartialExampleGenerator(spec, step)
                is AsyncStep -> StepExampleBuilder(spec, step)
            }
        }
    }
}
