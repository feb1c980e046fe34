package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.conversion.joinPaths
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.engine.expression.PatternUpdater
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.async.api.CorrelationLocation
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

/**
 * The correlation id an AsyncAPI operation declares: where it sits in the message (header or
 * payload, at path) and its pattern. A send step publishes it as an output and the matching
 * receive step binds its correlationId to that output.
 */
data class StepBinding(
    val location: CorrelationLocation,
    val path: String,
    private val parent: Pattern,
    private val resolver: Resolver,
) {
    /**
     * The message part the correlation id is read from, as step output expressions name it.
     */
    val messagePath: String
        get() = when (location) {
            CorrelationLocation.HEADER -> "message.header"
            CorrelationLocation.PAYLOAD -> "message.payload"
        }

    /**
     * The header or payload pattern that holds the correlation id.
     */
    val outputPattern: Pattern get() = parent

    private val fieldPattern: Pattern get() = pathResolver.resolvePath(parent, resolver, path)

    /**
     * A scalar correlation id is used as it is; anything else is placed in an empty object at the
     * same path, so the pattern keeps the path from the message part down to the id.
     */
    val messagePattern: Pattern
        get() = when (val field = fieldPattern) {
            is ScalarType -> field
            else -> updater.updateAtPath(JSONObjectPattern(), path, field, resolver)
        }

    /**
     * For a scalar id the output prefix ends with the id's path, so the published output is
     * named after it, e.g. "$steps.send.outputs.correlationId".
     */
    fun outputPrefix(stepId: String): String {
        val stepOutputs = "\$steps.$stepId.outputs"
        if (fieldPattern !is ScalarType) return stepOutputs
        return joinPaths(stepOutputs, PointerSegment.normalizePointer(path))
    }

    /**
     * Makes the correlation id a required key of the payload, when the id lives in the payload.
     */
    fun applyTo(payload: Pattern): Pattern {
        if (location != CorrelationLocation.PAYLOAD) return payload
        return updater.updateAtPath(payload, path, fieldPattern, resolver).withoutOptionalTwins(PointerSegment.parseSegments(path))
    }

    /**
     * Makes the correlation id a required header, when the id lives in the headers.
     */
    fun applyToHeaders(headers: JSONObjectPattern): JSONObjectPattern {
        if (location != CorrelationLocation.HEADER) return headers
        val updated = updater.updateAtPath(headers, path, fieldPattern, resolver).withoutOptionalTwins(PointerSegment.parseSegments(path))
        return updated as? JSONObjectPattern ?: headers
    }

    /**
     * The update stores each key on the path under its plain name and keeps the optional "key?"
     * entry beside it; the optional twins are dropped so the key is only required.
     */
    private fun Pattern.withoutOptionalTwins(segments: List<PointerSegment>): Pattern {
        val key = (segments.firstOrNull() as? PointerSegment.KeySegment)?.key ?: return this
        if (this !is JSONObjectPattern) return this
        val child = pattern[key] ?: return this
        return copy(pattern = pattern - "$key?" + (key to child.withoutOptionalTwins(segments.drop(1))))
    }

    companion object {
        private val pathResolver = PatternPathResolver()
        private val updater = PatternUpdater()

        /**
         * Null when the operation declares no correlation id (no location or no path).
         */
        @Suppress("UNUSED_PARAMETER")
        fun from(operation: OperationDTO, step: AsyncStep, action: StepObjectAction): StepBinding? {
            val path = operation.correlationJsonPointer ?: return null
            val location = operation.correlationLocation ?: return null
            val parent = when (location) {
                CorrelationLocation.HEADER -> operation.headersPattern
                CorrelationLocation.PAYLOAD -> operation.payloadPattern
            }
            return StepBinding(location, path, parent, step.resolver)
        }

        fun find(operation: OperationDTO, step: AsyncStep, action: StepObjectAction): StepBinding? = from(operation, step, action)
    }
}
