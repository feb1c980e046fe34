/*
 * Defines the contract for building one step of a plan: implementations resolve and finish the
 * step against a PlanBuilder and turn a list of StepSpec into an ArazzoStep. The default helpers
 * turn a map of branch keys to patterns into BranchEntry values, and each entry's lambda calls
 * StepSpec.Evaluation.Factory.evaluate with this stepId and the given location. The companion
 * extends success-criterion lists: a parameter is appended as a SIMPLE criterion only if no
 * existing SIMPLE criterion already matches it.
 */
package io.ralraro.arazzo.internal.branch

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.CriterionType
import io.ralraro.arazzo.internal.async.ParameterLocation
import io.ralraro.arazzo.internal.async.SuccessCriterion
import io.ralraro.arazzo.internal.expression.ExpressionParser
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

interface StepBuilder2 {
    val stepId: String

    fun resolveStep(plan: PlanBuilder): PlanBuilder

    fun finishStep(plan: PlanBuilder): PlanBuilder

    fun buildRequest(steps: List<StepSpec>): ArazzoStep

    fun Map<String, Pattern>.buildBranches(
        location: ParameterLocation,
    ): List<BranchEntry> = map { (branchKey, pattern) ->
        buildBranch(branchKey, pattern, location)
    }

    fun buildBranch(
        branchKey: String,
        pattern: Pattern,
        location: ParameterLocation,
    ): BranchEntry = BranchEntry(branchKey, pattern) { request ->
        StepSpec.Evaluation.Factory.evaluate(
            stepId = stepId,
            target = location,
            matched = withoutOptionality(branchKey),
            request = request,
        )
    }

    companion object ParamHelper {
        /**
         * The optional value is stored as the criterion's context, and the original list is
         * returned unchanged when the parameter is already present.
         */
        fun List<SuccessCriterion>.withParameter(name: String, value: String? = null): List<SuccessCriterion> =
            if (containsParameter(name)) this
            else this + SuccessCriterion(
                condition = name,
                context = value,
                type = CriterionType.SIMPLE,
            )

        // Only simple criteria are compared against the parameter expression
        fun List<SuccessCriterion>.containsParameter(name: String): Boolean {
            val pattern = ExpressionParser.parse(name)
            val conditions = filter { it.type == CriterionType.SIMPLE }.map { ExpressionParser.parse(it.condition) }
            // An empty list, or one with no SIMPLE criteria, gives false, so withParameter
            // appends.
            return conditions.any {
                it.matches(pattern)
            }
        }
    }
}
