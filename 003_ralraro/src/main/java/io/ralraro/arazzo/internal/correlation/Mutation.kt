/*
 * Describes changes to apply to steps, each tagged with the id of the step it targets. Except for
 * MultiMutations, each variant is built through a companion create function that returns a Result,
 * and only AddOutput and the map-splitting AddParameter builder can return a failure.
 * MultiMutations groups several changes under one step id. CustomMutation carries an arbitrary
 * step transformation that is checked against a step class when it is applied.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.request.PatternEntry
import io.ralraro.arazzo.internal.request.ResolvedRequest
import io.ralraro.core.pattern.Pattern
import kotlin.reflect.KClass

sealed interface Mutation {
    val stepId: String

    data class MultiMutations(
        override val stepId: String,
        val mutations: List<Mutation>
    ): Mutation

    data class SetPayload(
        override val stepId: String,
        val contentType: String?,
        val resolvedRequest: ResolvedRequest
    ): Mutation {
        companion object {
            fun create(stepId: String, contentType: String?, resolvedRequest: ResolvedRequest): Result<Mutation> {
                return Result.success(SetPayload(stepId, contentType, resolvedRequest))
            }
        }
    }

    data class AddOutput(
        override val stepId: String,
        val prefix: String,
        val pattern: Pattern,
        val entry: PatternEntry
    ): Mutation {
        companion object {
            fun create(stepId: String, prefix: String, pattern: Pattern, entry: Any): Result<Mutation> {
                // The entry arrives as Any and is type-checked here, so a wrong value becomes a
                // failed Result rather than a ClassCastException.
                if (entry !is PatternEntry) return Result.failure(IllegalArgumentException("Expected a PatternEntry for output"))
                return Result.success(AddOutput(stepId, prefix, pattern, entry))
            }
        }
    }


    data class AddParameter(
        override val stepId: String,
        val parameterType: ParameterType,
        val name: String,
        val resolvedRequest: ResolvedRequest
    ): Mutation {
        companion object {
            fun create(stepId: String, parameterType: ParameterType, name: String, resolvedRequest: ResolvedRequest): Result<Mutation> {
                return Result.success(AddParameter(stepId, parameterType, name, resolvedRequest))
            }

            // Splits a map source into one parameter per entry; names found in the chosen set become query parameters, the rest headers.
            fun createFromSource(stepId: String, names: List<Set<String>>, resolvedRequest: ResolvedRequest): Result<Mutation> {
                val source = resolvedRequest.resolution
                // A resolution that is not a map, or is an empty map, fails here; names must
                // itself be non-empty, or first() below throws NoSuchElementException.
                if (source !is Map<*, *> || source.isEmpty()) return Result.failure(IllegalArgumentException("Expected a map source for auth parameter $source"))

                // Picks the first name set whose size equals the entry count, else the first set;
                // e.g. with sets {a} and {b,c} and a two-entry source, {b,c} is chosen, so keys b
                // and c become query parameters.
                val targetNames = names.firstOrNull { it.size == source.size } ?: names.first()
                // Keys and values are stringified, so a null value becomes the text null; each
                // parameter copies the request with only its own value as the resolution.
                val mutations = source.map { it.key.toString() to it.value.toString() }.map { (key, value) ->
                    AddParameter(
                        stepId,
                        if (key in targetNames) ParameterType.QUERY else ParameterType.HEADER,
                        key,
                        resolvedRequest.copy(resolution = value)
                    )
                }

                return Result.success(MultiMutations(stepId, mutations))
            }
        }
    }

    data class CustomMutation<T: ArazzoStep>(
        override val stepId: String,
        val stepClass: KClass<T>,
        val applyOnStep: (T) -> T
    ): Mutation {
        fun <S: ArazzoStep> apply(step: S): S {
            // The generic types are erased at runtime, so this KClass check is what guards the
            // unchecked cast below; a mismatched step throws IllegalArgumentException.
            require(stepClass.isInstance(step)) { "Expected a ${stepClass.simpleName} but got a ${step::class.simpleName}" }
            @Suppress("UNCHECKED_CAST")
            return applyOnStep(step as T) as S
        }

        companion object {
            /**
             * Reified T captures the step class at the call site, so callers only give the
             * lambda's parameter type.
             */
            inline fun<reified T: ArazzoStep> create(stepId: String, noinline applyOnStep: (T) -> T): Result<Mutation> {
                return Result.success(CustomMutation(stepId, T::class, applyOnStep))
            }
        }
    }
}
