/*
 * Defines a workflow step that builds an ArazzoStep from earlier mutations and rewrites a
 * RequestRegistry for its inputs and outputs. The default helpers turn a map of patterns into
 * ParamRequests whose callbacks produce AddParameter mutations tagged with this step's id and
 * location. The companion helpers derive names for empty checks from pointer strings. They also
 * append a simple criterion only when no existing simple criterion already covers it.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.lastSegment
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.criterion.parse.CriterionParser
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.Criteria
import io.ralraro.arazzo.internal.step.CriteriaType
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

interface WorkflowStep {
    val stepId: String

    fun buildSteps(previousExpressions: List<Mutation>): ArazzoStep
    fun applyInputs(registry: RequestRegistry): RequestRegistry
    fun applyOutputs(registry: RequestRegistry): RequestRegistry

    /**
     * Makes one ParamRequest per map entry, in the map's iteration order; an empty map gives an
     * empty list.
     */
    fun Map<String, Pattern>.buildInputs(location: ParameterLocation): List<ParamRequest> {
        return map { (inputName, inputPattern) -> buildInput(inputName, inputPattern, location) }
    }

    fun buildInput(inputName: String, inputPattern: Pattern, location: ParameterLocation): ParamRequest {
        // Evaluation is deferred until a ResolvedRequest is supplied. The ParamRequest keeps the
        // raw name, while the mutation uses the name with optionality stripped.
        val evalFn = { given: ResolvedRequest -> evaluateInput(this, location, inputName, given) }
        return ParamRequest(inputName, inputPattern, callBack = evalFn)
    }

    private fun evaluateInput(step: WorkflowStep, location: ParameterLocation, inputName: String, given: ResolvedRequest) =
        Mutation.AddParameter.create(step.stepId, location, inputName.withoutOptionality(), given)

    companion object {
        // An index-0 pointer yields "<parent>IsArrayEmpty"; anything else yields "<last segment><suffix>".
        fun String.toEmptyCheckName(suffix: String): String {
            val segments = PointerSegment.parseSegments(this)
            val lastSegment = segments.lastOrNull()
            if (lastSegment is PointerSegment.IndexSegment && lastSegment.index == 0) {
                // The name comes from the last segment of the preceding segment's location; with
                // no preceding segment this is empty, giving bare "IsArrayEmpty".
                val previous = segments.dropLast(1).lastOrNull()?.location?.lastSegment() ?: ""
                return if (previous.isEmpty()) "IsArrayEmpty" else "${previous}IsArrayEmpty"
            }
            // Here lastSegment() is the String extension applied to the whole pointer, not the
            // local variable. The suffix is used only on this path.
            return "${lastSegment()}$suffix"
        }

        // Returns a new list and leaves the receiver unchanged; the appended criterion is always
        // SIMPLE and carries the given context.
        fun List<Criteria>.addIfAbsent(condition: String, context: String? = null): List<Criteria> {
            return if (hasMatchingParam(condition)) this else this + Criteria(condition, context, CriteriaType.SIMPLE)
        }

        // True when an existing simple criterion already contains the parsed condition.
        fun List<Criteria>.hasMatchingParam(condition: String): Boolean {
            val parsedCondition = CriterionParser.parse(condition)
            // A condition that fails to parse never counts as a match, so addIfAbsent appends it.
            if (parsedCondition !is CriterionResult.Success<*>) return false
            // Only SIMPLE criteria are compared, and any that fail to parse are skipped. Matching
            // uses Expression.contains rather than equality.
            return this.filter { it.type == CriteriaType.SIMPLE }
                .map { CriterionParser.parse(it.condition) }
                .any { parsed ->
                    parsed is CriterionResult.Success<*> &&
                        (parsed.value as Expression).contains(parsedCondition.value as Expression)
                }
        }
    }
}
