/*
 * Maps an edited value back onto the interpolated template it was resolved from. writeBack has
 * InterpolationMatcher split the new text into one piece per template part. Each changed
 * expression part then becomes one of two things: an edit of a default inside the original
 * template text, or an ExternalTemplateValueChange addressed to the value's source. Both passes
 * use resolveValue, so a part counts as changed by the same rule in each. When the text has no
 * string form or cannot be split, the edited node itself is returned together with an
 * UnsafeInterpolatedTemplateUpdate issue.
 */
package io.ralraro.enterprise.template.writeback

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.enterprise.json.template.JsonLikeAccessor
import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.template.trace.InterpolationSource
import io.ralraro.enterprise.template.trace.TemplatePartTrace
import io.ralraro.enterprise.template.trace.TemplateNodeTrace.InterpolatedTemplateNodeTrace
import io.ralraro.enterprise.engine.template.writeback.defaults.DefaultUpdateApplier
import io.ralraro.enterprise.engine.template.writeback.defaults.InterpolatedDefaultUpdate
import io.ralraro.enterprise.template.writeback.result.ExternalTemplateValueChange
import io.ralraro.enterprise.template.writeback.result.TemplateIssue
import io.ralraro.enterprise.template.writeback.result.WriteBackValueResult

/**
 * Holds no state beyond the two collaborators: valueConverter reads and parses strings, and
 * nodeAccessor renders parsed values back to raw text.
 */
internal class TemplateWriteBack<N>(
    private val nodeAccessor: JsonLikeAccessor<N>,
    private val valueConverter: JsonLikeAdapter<N>
) {
    /**
     * Returns the value to store at pointer, which is either re-parsed template text or the edited
     * node with an issue attached.
     */
    fun writeBack(node: N, pointer: JsonPointer, trace: InterpolatedTemplateNodeTrace<N>): WriteBackValueResult<N> {
        // An unchanged value keeps the original template text.
        if (valueConverter.asString(node) == trace.resolvedText) return WriteBackValueResult(valueConverter.parseString(trace.originalText))

        // A node with no string form cannot be matched against the template, so it is kept as it
        // is and the issue's modifiedText is null.
        val text = valueConverter.asString(node) ?: return buildUnsafeResult("modified value is not a string", node, pointer, null, trace)
        // anchors maps an index in trace.parts to the text found for that part; a null result
        // means the pieces could not be placed.
        val anchors = InterpolationMatcher.match(trace, text) ?: return buildUnsafeResult("literal anchors were missing or ambiguous", node, pointer, text, trace)

        val updates = resolveAnchorMatches(trace, anchors)
        // Changes to source-backed expressions are not written into the text; they are returned
        // for the caller to apply at their source.
        val valueChanges = buildValueChanges(pointer, anchors, trace)
        // Updates are applied to originalText rather than the edited text, so expressions that did
        // not change keep their template form.
        val updatedText = DefaultUpdateApplier.applyUpdates(trace.originalText, updates)

        return WriteBackValueResult(value = valueConverter.parseString(updatedText), externalValueChanges = valueChanges)
    }

    private fun resolveAnchorMatches(trace: InterpolatedTemplateNodeTrace<N>, anchors: Map<Int, String>): List<InterpolatedDefaultUpdate> {
        // Parts with no anchor, literal parts and unchanged expressions drop out because
        // resolveValue returns null for them.
        return trace.parts.mapIndexedNotNull { index, part ->
            val changed = anchors[index].resolveValue(part) ?: return@mapIndexedNotNull null
            // A Default selection is rewritten at its range in the original text with the raw form
            // of the requested value; Source selections are left to buildValueChanges.
            when (val source = changed.expressionPart.expression.selection) {
                is InterpolationSource.Default -> InterpolatedDefaultUpdate(range = source.range, updatedDefault = changed.requestedRawValue)
                is InterpolationSource.Source -> null
            }
        }
    }

    private fun buildValueChanges(pointer: JsonPointer, anchors: Map<Int, String>, trace: InterpolatedTemplateNodeTrace<N>): List<ExternalTemplateValueChange<N>> {
        return trace.parts.mapIndexedNotNull { index, part ->
            val changed = anchors[index].resolveValue(part) ?: return@mapIndexedNotNull null
            // This pass keeps only Source selections and records the value resolved before the
            // edit next to the requested one.
            when (val source = changed.expressionPart.expression.selection) {
                is InterpolationSource.Default -> null
                is InterpolationSource.Source -> ExternalTemplateValueChange(
                    sourceId = source.sourceId,
                    resolvedValue = changed.expressionPart.expression.resolvedValue,
                    requestedValue = changed.requestedValue,
                    lookupName = source.lookupName,
                    pointer = pointer,
                    suggestedRawValue = changed.requestedRawValue
                )
            }
        }
    }

    /**
     * The receiver is the anchored text for one part, or null when the matcher gave none. For
     * example, an expression part that resolved to 8080 and is now anchored to 9090 yields a value
     * parsed from 9090 plus its raw text from nodeAccessor. An anchor still reading 8080 yields
     * null, as does any part that is not an expression.
     */
    private fun String?.resolveValue(part: TemplatePartTrace<N>): ChangedInterpolatedExpression<N>? {
        val r = this
        val expressionTemplatePartTrace = part as? TemplatePartTrace.ExpressionTemplatePartTrace<N> ?: return null
        if (r == null || r == expressionTemplatePartTrace.resolvedText) return null
        val requestedValue = valueConverter.parseString(r)
        val requestedRawValue = nodeAccessor.toText(requestedValue)
        return ChangedInterpolatedExpression(
            requestedValue = requestedValue,
            requestedRawValue = requestedRawValue,
            expressionPart = expressionTemplatePartTrace
        )
    }

    /**
     * The issue keeps the original, resolved and modified text together so the mismatch can be
     * inspected, while the result value stays the edited node.
     */
    private fun buildUnsafeResult(reason: String, node: N, pointer: JsonPointer, modifiedText: String?, trace: InterpolatedTemplateNodeTrace<N>): WriteBackValueResult<N> {
        val issue = TemplateIssue.UnsafeInterpolatedTemplateUpdate(
            reason = reason,
            message = buildUnsafeMessage(pointer),
            pointer = pointer,
            originalText = trace.originalText,
            resolvedText = trace.resolvedText,
            modifiedText = modifiedText
        )
        return WriteBackValueResult(
            value = node,
            issues = listOf(issue)
        )
    }

    private fun buildUnsafeMessage(pointer: JsonPointer): String {
        return """
        Template at $pointer could not be safely retained because the interpolated value changed in a way that could not be mapped back to template defaults.
        The modified value was written as plain text.
        """.trimIndent()
    }
}
