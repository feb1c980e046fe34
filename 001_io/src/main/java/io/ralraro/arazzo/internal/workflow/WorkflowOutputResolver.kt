/*
 * Resolves selected workflow outputs against a step's flattened outputs, giving each selection the
 * pattern its path points to. For each selection, the full segment path is rebuilt, and the output
 * whose key path is the longest matching prefix before any array index becomes the candidate. The
 * leftover segments are then resolved inside that candidate's pattern. If an output's path equals
 * the selection, with any index counted as index 0, that output is the record copied instead of
 * the candidate.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.conversion.PointerSegment
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.output.ValidatedWorkflowOutputSelection
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException

class WorkflowOutputResolver(private val resolver: Resolver) {
    private val patternResolver = PatternPathResolver()

    fun resolveOutputs(
        stepKey: String,
        selections: List<ValidatedWorkflowOutputSelection>,
        outputs: List<FlattenedOutput>,
    ): List<FlattenedOutput> {
        return selections.map { selection ->
            val segments = buildSegments(selection)
            val existing = outputs.find { it.keyPath.segmentsMatch(segments) }
            // A selection with no prefix-matching output fails the whole call.
            val candidate = findBestCandidate(outputs, segments) ?: throw invalidOutputError(stepKey, selection)
            val candidateSegments = PointerSegment.parseSegments(candidate.keyPath)
            val pattern = try {
                // For example, selection [items, 2, id] with candidate [items] leaves [2, id] to
                // be resolved within the candidate's pattern.
                val reminingSegments = segments.drop(candidateSegments.size)
                patternResolver.resolveSegments(candidate.pattern, resolver, reminingSegments)
            } catch (e: Throwable) {
                // Resolution failures of any kind are reported with the same not-found message as
                // a missing candidate.
                throw invalidOutputError(stepKey, selection)
            }
            (existing ?: candidate).copy(selection.keyPath, pattern)
        }.distinctBy { it.keyPath }
    }

    // Picks the output whose key path is the longest prefix of the selection path up to its first index segment.
    private fun findBestCandidate(outputs: List<FlattenedOutput>, selectionSegments: List<PointerSegment>): FlattenedOutput? {
        val firstRepeatingIndex = selectionSegments.indexOfFirst { it is PointerSegment.IndexSegment }
        // Only segments before the first index take part in matching, so [a, b, 0, c] is compared
        // as [a, b], and an output at a/b wins over one at a.
        val candidateSegments = if (firstRepeatingIndex >= 0) selectionSegments.take(firstRepeatingIndex) else selectionSegments
        return outputs.map { it to PointerSegment.parseSegments(it.keyPath) }
            .filter { it.second.isPrefix(candidateSegments) }
            .mapNotNull { (output, outputSegments) ->
                outputSegments.size to output
            }
            .maxByOrNull { (segments, _) -> segments }
            ?.second
    }

    /**
     * An empty receiver counts as a prefix of every list.
     */
    private fun List<PointerSegment>.isPrefix(segments: List<PointerSegment>): Boolean {
        if (this.size > segments.size) return false
        return this.zip(segments).all { (outputSegment, selectionSegment) ->
            outputSegment sameSegmentTypeAndValue selectionSegment
        }
    }

    private infix fun PointerSegment.sameSegmentTypeAndValue(other: PointerSegment): Boolean {
        // If the other segment is of a different kind, the safe cast yields null, so the
        // comparison fails.
        return when (val selectionSegment = this) {
            is PointerSegment.KeySegment -> selectionSegment.key == (other as? PointerSegment.KeySegment)?.key
            is PointerSegment.IndexSegment -> selectionSegment.index == (other as? PointerSegment.IndexSegment)?.index
        }
    }

    private fun String.segmentsMatch(selectionSegments: List<PointerSegment>): Boolean {
        val outputSegments = PointerSegment.parseSegments(this)
        if (outputSegments.size != selectionSegments.size) return false
        return outputSegments.zip(selectionSegments).all { (outputSegment, selectionSegment) ->
            when {
                // Any selection index matches only an output index of 0, so output items/0/id
                // matches selection items/3/id.
                selectionSegment is PointerSegment.IndexSegment -> outputSegment is PointerSegment.IndexSegment && outputSegment.index == 0
                selectionSegment is PointerSegment.KeySegment -> outputSegment is PointerSegment.KeySegment && outputSegment.key == selectionSegment.key
                else -> false
            }
        }
    }

    private fun buildSegments(selection: ValidatedWorkflowOutputSelection): List<PointerSegment> {
        // Trailing key-path segments are replaced by the validated path segments, one for one. For
        // example, three parsed segments with two path segments keep the first parsed segment and
        // append the two path segments.
        val baseSegments = PointerSegment.parseSegments(selection.keyPath).dropLast(selection.pathSegments.size)
        return baseSegments + selection.pathSegments
    }

    private fun invalidOutputError(stepKey: String, selection: ValidatedWorkflowOutputSelection): ContractException {
        return ContractException("Invalid workflow output '${selection.selection.name}': field was not found in step '${stepKey}' output patterns")
    }
}
