/*
 * Describes edits to apply to a workflow step, each tagged with the stepId of the step it targets.
 * The companion factories return their result wrapped in Result. AddParameter.fromAuthSource
 * spreads one resolved map over several AddParameter values grouped in a MultiMutations. AddOutput
 * merges its output into an outputs map and rejects a different value under the same name.
 * CustomMutation pairs a step transform with the step class it accepts, checked when applied.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.ArazzoSupport
import io.ralraro.arazzo.internal.graphql.response.PatternEntry
import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import kotlin.reflect.KClass

sealed interface Mutation {
    val stepId: String

    data class AddParameter(
        override val stepId: String,
        val parameterType: ParameterLocation,
        val name: String,
        val resolvedRequest: ResolvedRequest,
    ) : Mutation {
        companion object {
            fun create(
                stepId: String,
                parameterType: ParameterLocation,
                name: String,
                resolvedRequest: ResolvedRequest,
            ): Result<AddParameter> {
                // Always returns success; nothing is validated here.
                return Result.success(AddParameter(stepId, parameterType, name, resolvedRequest))
            }

            /**
             * Fails only when the resolution is not a non-empty map; with an empty sources list,
             * first() throws NoSuchElementException instead. Each parameter gets a copy of
             * resolvedRequest whose resolution is that entry's value as a string.
             */
            fun fromAuthSource(
                stepId: String,
                sources: List<Set<String>>,
                resolvedRequest: ResolvedRequest,
            ): Result<MultiMutations> {
                val resolvedValue = resolvedRequest.resolution
                if (resolvedValue !is Map<*, *> || resolvedValue.isEmpty()) {
                    return Result.failure(IllegalArgumentException("Expected a map source for auth parameter $resolvedValue"))
                }
                // Names in the chosen set become query parameters, all others headers
                val engineQueryParams = sources.firstOrNull { it.size == resolvedValue.size } ?: sources.first()
                val mutations = resolvedValue.entries
                    .map { (key, value) -> key.toString() to value.toString() }
                    .map { (paramName, paramValue) ->
                        AddParameter(
                            stepId = stepId,
                            parameterType = if (engineQueryParams.contains(paramName)) ParameterLocation.QUERY else ParameterLocation.HEADER,
                            name = paramName,
                            resolvedRequest = resolvedRequest.copy(
                                resolution = paramValue
                            )
                        )
                    }
                return Result.success(MultiMutations(stepId, mutations))
            }
        }
    }

    data class SetPayload(
        override val stepId: String,
        val contentType: String?,
        val resolvedRequest: ResolvedRequest,
    ) : Mutation {
        companion object {
            fun create(
                stepId: String,
                contentType: String?,
                resolvedRequest: ResolvedRequest
            ): Result<SetPayload> {
                return Result.success(SetPayload(stepId, contentType, resolvedRequest))
            }
        }
    }

    data class AddOutput(
        override val stepId: String,
        val prefix: String,
        val pattern: Pattern,
        val entry: PatternEntry
    ) : Mutation {
        /**
         * Strips the prefix, then one leading dot. For example, keyPath "$response.body.id" with
         * prefix "$response.body" gives "id". If keyPath does not start with prefix, only a
         * leading dot is removed.
         */
        fun outputPath(): String = entry.keyPath.removePrefix(prefix).removePrefix(".")

        fun withOutput(outputs: Map<String, OutputValue>): Map<String, OutputValue> {
            val outputName = ArazzoSupport.lastSegmentOrFirstElement(entry.outputReference)
            val existing = outputs[outputName]
            return when (existing) {
                // Returns a new map with an expression pointing at keyPath; the input map is left
                // as it is.
                null -> outputs + (outputName to OutputValue.Expression(ArazzoExpression(entry.keyPath)))
                else -> {
                    val expressionValue = existing.asArazzoExpression()
                    // Equality is judged on JSON form, so applying the same AddOutput twice
                    // returns the map unchanged.
                    if (expressionValue.toJson() == ArazzoExpression(entry.keyPath).toJson()) {
                        outputs
                    } else {
                        throw ContractException("Output '$outputName' on step '$stepId' already refers to a different value")
                    }
                }
            }
        }

        companion object {
            fun create(
                stepId: String,
                prefix: String,
                pattern: Pattern,
                entry: Any
            ): Result<AddOutput> {
                // entry is typed Any, so a wrong type becomes a failed Result rather than a cast
                // exception.
                if (entry !is PatternEntry) return Result.failure(IllegalArgumentException("Expected a PatternEntry for output"))
                return Result.success(
                    AddOutput(
                        stepId = stepId,
                        prefix = prefix,
                        pattern = pattern,
                        entry = entry,
                    )
                )
            }
        }
    }

    data class CustomMutation<T : ArazzoStep>(
        override val stepId: String,
        val stepClass: KClass<T>,
        val applyOnStep: (T) -> T,
    ): Mutation {
        /**
         * T is erased at runtime, so stepClass stands in for it in the check below.
         */
        @Suppress("UNCHECKED_CAST")
        fun <S : ArazzoStep> apply(step: S): S {
            // A step of another class fails here with IllegalArgumentException before applyOnStep
            // runs.
            require(stepClass.isInstance(step)) { "Expected a ${stepClass.simpleName} but got a ${step::class.simpleName}" }
            return applyOnStep(step as T) as S
        }

        companion object {
            /**
             * reified lets T::class be captured; noinline is needed because the lambda is stored
             * in the data class.
             */
            inline fun <reified T: ArazzoStep> create(stepId: String, noinline applyOnStep: (T) -> T): Result<CustomMutation<T>> {
                return Result.success(CustomMutation(stepId, T::class, applyOnStep))
            }
        }
    }

    /**
     * Groups several mutations under one stepId; fromAuthSource gives each inner mutation that
     * same stepId.
     */
    data class MultiMutations(override val stepId: String, val mutations: List<Mutation>) : Mutation
}

/**
 * What a request or output callback yields: the mutation to apply to the step.
 */
typealias StatusGroup = Mutation
