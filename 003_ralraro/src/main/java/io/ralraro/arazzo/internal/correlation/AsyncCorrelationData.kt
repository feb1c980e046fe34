/*
 * Describes where an async operation carries its correlation value (header or payload, reached by
 * a JSON pointer) and turns that into a Correlation or into patterns with the correlation merged
 * in. create builds it from an OperationDTO, picking the parent pattern by location and the topic
 * by step action. toCorrelation looks up the pattern at the pointer with the shared
 * PathPatternResolver and rebuilds non-scalar results under the pointer with the shared
 * PathUpdateVisitor. applyToHeaders and applyToPayload write the correlation only into the pattern
 * matching the location.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.path.firstSegment
import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.arazzo.internal.pathpattern.PathPatternResolver
import io.ralraro.arazzo.internal.pathpattern.PathUpdateVisitor
import io.ralraro.async.api.CorrelationLocation
import io.ralraro.async.api.OperationDTO
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType

data class AsyncCorrelationData(val sendTopic : String?, val parent : Pattern, val pointer : String, val loc : CorrelationLocation, val resolver : Resolver) {
    companion object {
        fun create(operation: OperationDTO, step : AsyncStep, action : StepObjectAction) : AsyncCorrelationData? {
            // An operation missing either the pointer or the location yields no correlation data
            // at all, so callers must handle null.
            val pointer = operation.correlationJsonPointer ?: return null
            val location = operation.correlationLocation ?: return null
            val parent = when(location) {
                CorrelationLocation.HEADER -> operation.headersPattern
                CorrelationLocation.PAYLOAD -> operation.payloadPattern
            }

            // A Send step uses the operation's own topic; any other action takes the opposite
            // operation's topic, which is null when there is no opposite operation.
            val sendTopic = if(action == StepObjectAction.Send) operation.topic else operation.oppositeDTO?.topic
            return AsyncCorrelationData(
                sendTopic = sendTopic,
                parent = parent,
                pointer = pointer,
                loc = location,
                resolver = step.getResolver()
            )
        }

        /**
         * Stateless helpers held once in the companion and used by every instance.
         */
        private val patternMerger : PathUpdateVisitor = PathUpdateVisitor()
        private val patternLookup : PathPatternResolver = PathPatternResolver()
    }

    fun toCorrelation() : Correlation {
        val pattern = resolvePattern()
        // Only header correlations carry the pointer along
        val headerPointer = pointer.takeIf { loc == CorrelationLocation.HEADER }
        return Correlation.create(sendTopic, pattern, headerPointer)
    }

    fun getMessageSource(): String {
        return when(loc) {
            CorrelationLocation.HEADER -> "message.header"
            CorrelationLocation.PAYLOAD -> "message.payload"
        }
    }

    fun resolveStepOutput(stepName : String) : String {
        // The escaped dollar keeps a literal "$steps." prefix instead of a string template.
        val stepPointer = "\$steps.$stepName.outputs"
        // getScalarPointer is null unless the pointer reaches a scalar, so non-scalar targets join
        // an empty segment onto the outputs path.
        val scalarPointer = getScalarPointer().orEmpty()
        return joinPaths(stepPointer,  scalarPointer)
    }

    fun applyToHeaders(headers : JSONObjectPattern) : JSONObjectPattern {
        if(loc != CorrelationLocation.HEADER)
            return headers

        val correlation = this.toCorrelation()
        val result = patternMerger.resolvePath(headers, pointer, correlation, resolver)
        // If the merge does not produce a JSONObjectPattern, the headers come back unchanged.
        return result as? JSONObjectPattern ?: headers
    }

    fun applyToPayload(payload : Pattern): Pattern {
        if(loc != CorrelationLocation.PAYLOAD)
            return payload

        val correlation = this.toCorrelation()
        return patternMerger.resolvePath(payload, pointer, correlation, resolver)
    }

    private fun resolvePattern() : Pattern {
        val fullPattern = lookupPattern(resolver)
        // Scalars are used directly; any other pattern is nested under the pointer inside a fresh
        // JSONObjectPattern, so the correlation keeps the path structure.
        return if (fullPattern is ScalarType) fullPattern else mergeWithPattern(fullPattern, resolver)
    }

    private fun mergeWithPattern(other : Pattern, resolver : Resolver): Pattern {
        val emptyTarget = newEmptyPattern()
        return patternMerger.resolvePath(emptyTarget, pointer, other, resolver)
    }

    private fun lookupPattern(resolver : Resolver): Pattern {
        return patternLookup.resolve(parent, resolver, pointer)
    }

    private fun newEmptyPattern(): Pattern = JSONObjectPattern()

    // First segment of the pointer, only when the pointer targets a scalar value
    private fun getScalarPointer() = pointer.firstSegment().takeIf {
        // The lookup runs again on every call; nothing is cached.
        val pattern = lookupPattern(resolver)
        pattern is ScalarType
    }
}
