/*
 * Chooses which scenario list, success or failure, a step's example should target, and the
 * criterion that goes with it. The choice depends on behavior that the example context records for
 * the step, or for one of its onSuccess or onFailure actions. Criteria on the statusCode path are
 * dropped, and the rest are combined with AND, negated when needed. applyExpectations folds a
 * criterion's evaluated results into a pattern using visitors shared in the companion.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.WorkflowStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.PartitionedScenarios
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.async.SuccessCriterion
import io.ralraro.arazzo.internal.async.Workflow
import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.criteria.selector.NameSelector
import io.ralraro.arazzo.internal.criteria.path.PathParser
import io.ralraro.arazzo.internal.criteria.factory.CriterionFactory
import io.ralraro.arazzo.internal.flow.StepExpectation
import io.ralraro.arazzo.internal.operator.EvaluationOptions
import io.ralraro.arazzo.internal.operator.Evaluator
import io.ralraro.arazzo.internal.operator.Presence
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.pattern.visitor.DefaultWalker
import io.ralraro.arazzo.internal.pattern.visitor.ExactPatternVisitor
import io.ralraro.arazzo.internal.pattern.visitor.NullPatternVisitor
import io.ralraro.arazzo.internal.pattern.visitor.PathPatternVisitor
import io.ralraro.arazzo.internal.utils.nativeToValue
import io.ralraro.arazzo.internal.valuewalk.Arguments
import io.ralraro.arazzo.internal.valuewalk.DefaultDispatcher
import io.ralraro.arazzo.internal.valuewalk.ValueInserter
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern

interface ActionEvaluator<T: ArazzoStep> {
    val context: Workflow
    val step: T

    fun applyActions(input: ExampleContext, data: List<PartialExampleData<*>>): Pair<ExampleContext, List<PartialExampleData<*>>>



    /**
     * The step's own behavior wins over any action behavior. If neither yields a criterion, the
     * fallback pairs the success scenarios with the step's success criteria, and that criterion
     * can be null.
     */
    fun <R> evaluateOutcomes(input: ExampleContext, scenarios: PartitionedScenarios<R>): Pair<List<R>, Criterion?>? {
        return tryInputAssert(input, scenarios) ?: tryActions(input, scenarios) ?:  Pair(scenarios.success, buildCriteria(step.successCriteria))
    }

    /**
     * Only each parameter's value is resolved through arguments; copy keeps every other field as
     * it was.
     */
    fun resolveParameters(arguments: Arguments): List<Parameter> {
        return step.parameters.map { parameter ->
            val resolvedValue = arguments.visit(parameter.value.toValue())
            parameter.copy(value = ExpressionOrValue(ArazzoValue.from(resolvedValue)))
        }
    }

    fun applyExpectations(
        pattern: Pattern,
        criterion: Criterion,
        resolver: Resolver
    ): Pattern? {
        // The criterion is evaluated with empty variables and default options, giving one
        // expectation per key. Once any step of the fold yields null, the remaining entries are
        // skipped and the result stays null.
        return criterion.evaluate(emptyMap<String, Any?>(), EvaluationOptions())
            .entries.fold(pattern as Pattern?) { partialPattern, (key, expectation) ->
                partialPattern?.let {
                    // Presence.NOT_NULL leaves the pattern unchanged, and any other Presence value
                    // goes through nullMatcher. A non-Presence value becomes an exact-value
                    // pattern matched at that key.
                    val result = when (expectation) {
                        is Presence -> if (expectation == Presence.NOT_NULL) { it } else {
                            nullMatcher.match(it, key, resolver)
                        }

                        else -> {
                            val newPattern = ExactValuePattern(expectation.nativeToValue())
                            exactMatcher.match(it, key, newPattern, resolver)
                        }
                    }

                    result
                }
            }

    }

    /**
     * For example, [statusCode == 200, $.id == 1] keeps only the id criterion and returns it
     * alone. Two or more survivors are wrapped in one AND Evaluator, so negation applies to the
     * whole conjunction.
     */
    private fun buildCriteria(criteria: List<SuccessCriterion>, negate: Boolean = false): Criterion? {
        // Criteria on the status code are left out
        val built = criteria.fold(emptyList<Criterion>()) { acc, it ->
            if(PathParser.parse(it.operationPath).matches(NameSelector("statusCode"))) {
                acc
            } else acc + CriterionFactory.create(it)
        }
        if (built.isEmpty()) return null
        val criterion = if (built.size == 1) built.first() else Evaluator(built, Evaluator.Operator.AND)
        return if(negate) criterion.negate() else criterion
    }

    /**
     * A SKIP behavior is treated as absent. PASS targets success scenarios with the criteria as
     * built, and any other expectation targets failure scenarios. Only FAIL negates the criteria.
     * If no non-statusCode criteria exist, this returns null so that tryActions is tried next.
     */
    private fun <R> tryInputAssert(input: ExampleContext, scenarios: PartitionedScenarios<R>): Pair<List<R>, Criterion?>? {
        return input.findBehavior(context, step)?.takeIf { it.expectation != StepExpectation.SKIP }?.let { behavior ->
            buildCriteria(step.successCriteria, negate = behavior.expectation == StepExpectation.FAIL)?.let { criterion ->
                val scenarios = if(behavior.expectation == StepExpectation.PASS) scenarios.success else scenarios.failure
                Pair(scenarios, criterion)
            }
        }
    }

    private fun <R> tryActions(input: ExampleContext, scenarios: PartitionedScenarios<R>): Pair<List<R>, Criterion?>? {
        // Success actions come first, so a matching onSuccess behavior takes precedence over
        // onFailure ones.
        val actions = step.onSuccess + step.onFailure

        return actions.firstNotNullOfOrNull { action ->
            input.findBehavior(context, step, action)
                ?.takeIf { it.expectation != StepExpectation.SKIP }
                ?.let { behavior ->
                    val isOnSuccess = action is SuccessAction
                    val shouldPassOnSuccess = behavior.expectation == StepExpectation.PASS

                    // The target list follows the action's kind, not the expectation.
                    val targetList = if (isOnSuccess) scenarios.success else scenarios.failure
                    // An onSuccess action with PASS is not inverted, and one with FAIL is
                    // inverted. A failure action with PASS is inverted, and one with FAIL is not.
                    val shouldInvertCriteria = isOnSuccess xor shouldPassOnSuccess

                    buildCriteria(action.criteria, shouldInvertCriteria)?.let { criterion ->
                        Pair(targetList, criterion)
                    }
                }
        }
    }

    companion object {
        /**
         * The companion holds single instances that every evaluator shares.
         */
        private val exactMatcher = ExactPatternVisitor()
        private val nullMatcher = NullPatternVisitor()
        val regexMatcher = PathPatternVisitor(DefaultWalker())
        val typeMatcher = ValueInserter(DefaultDispatcher())

        /**
         * HttpStep maps to HttpExampleGenerator and WorkflowStep to StepExampleGenerator.
         */
        fun create(context: Workflow, step: ArazzoStep): ActionEvaluator<*> {
            return when (step) {
                is HttpStep -> HttpExampleGenerator(context, step)
                is WorkflowStep -> StepExampleGenerator(context, step)
            }
        }
    }
}
