/*
 * Turns a step's named parameter patterns into ParamRequest objects whose callbacks yield
 * AddParameter mutations for this builder's stepId, and keeps criteria lists free of duplicate
 * parameters. Implementers supply the optional and required state transforms and build an
 * ArazzoStep from collected mutations.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.Criteria
import io.ralraro.arazzo.internal.async.CriteriaType
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.criteria.ExpressionParser
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.withoutOptionality

internal interface StepRequestBuilder {
    val stepId: String

    fun toOptional(request: StepState): StepState

    fun toRequired(request: StepState): StepState

    fun collectParams(mutations: List<Mutation>): ArazzoStep

    fun Map<String, Pattern>.buildRequests(parameterType: ParameterType): List<ParamRequest> =
        map { (name, pattern) -> buildRequest(name, pattern, parameterType) }

    /**
     * The callback runs once the request resolves, and the mutation uses the name stripped by
     * withoutOptionality, while ParamRequest keeps the raw name.
     */
    fun buildRequest(name: String, pattern: Pattern, parameterType: ParameterType): ParamRequest =
        ParamRequest(name, pattern) { request ->
            Mutation.AddParameter.Factory.create(
                stepId,
                parameterType,
                withoutOptionality(name),
                request
            )
        }

    companion object ParamSupport {
        /**
         * Appends a SIMPLE criterion only if none refers to the name yet, so repeated calls leave
         * the list unchanged.
         */
        fun List<Criteria>.addParam(name: String, value: String? = null): List<Criteria> {
            return if (containsParam(name)) this else this + Criteria(
                name,
                value,
                CriteriaType.SIMPLE
            )
        }

        fun List<Criteria>.containsParam(name: String): Boolean {
            // Compares parsed expressions rather than raw strings, and only SIMPLE criteria are
            // checked.
            val target = ExpressionParser.parse(name)
            return filter { it.type == CriteriaType.SIMPLE }
                .map { ExpressionParser.parse(it.condition) }
                .any { it.usesIdentifier(target) }
        }
    }
}
