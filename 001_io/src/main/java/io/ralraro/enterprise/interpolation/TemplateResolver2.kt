/*
 * Walks a JSON-like tree and replaces template strings with values looked up through the accessor,
 * producing a new tree, a combined result and a trace index. resolve starts at the empty pointer,
 * and resolveNode dispatches by node kind: objects and arrays recurse with an extended pointer,
 * and strings are split by templateParser into a TemplateSegment. A whole expression takes the
 * referenced node as it is, while an interpolated string is concatenated from its rendered parts
 * and read back with parseString. Failures are reported through errorReporter.
 */
package io.ralraro.enterprise.interpolation

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.core.Result
import io.ralraro.enterprise.template.TemplateResult
import io.ralraro.enterprise.json.template.JsonLikeAccessor
import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.json.template.JsonLikeProperty
import io.ralraro.enterprise.json.template.JsonLikeType
import io.ralraro.enterprise.json.template.ParseResult
import io.ralraro.enterprise.json.template.TemplateableDocument
import io.ralraro.enterprise.template.model.TemplateNode
import io.ralraro.enterprise.template.failure.TemplateFailures
import io.ralraro.enterprise.template.trace.InterpolationSource
import io.ralraro.enterprise.template.trace.ResolvedExpressionTrace
import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplatePartTrace
import io.ralraro.enterprise.template.trace.TemplateTraceIndex

/**
 * The fields are all vals, so no state is kept between calls, and each resolve builds its trace
 * index from empty ones.
 */
class TemplateResolver2<N>(
    private val valueSource: JsonLikeAccessor<N>,
    private val nodeReader: JsonLikeAdapter<N>,
    private val errorReporter: TemplateFailures,
    private val expressionEvaluator: TemplateResolver,
    private val templateParser: ExpressionResolver,
) {
    /**
     * Only the root of the document is replaced in the copy. filePath is passed down so that each
     * failure can be given a source location.
     */
    fun resolve(document: TemplateableDocument<N>): TemplateResolutionResult<N> {
        val rootPointer = JsonPointer.empty()
        val resolved = resolveNode(document.root, rootPointer, document.filePath)
        return TemplateResolutionResult(
            document = document.copy(root = resolved.value),
            result = resolved.result,
            traceIndex = resolved.traceIndex
        )
    }

    /**
     * The pointer names the current node's position and is used for failure paths and traces.
     * Child pointers are built by the container methods below.
     */
    private fun resolveNode(node: N, pointer: JsonPointer, filePath: String): ResolvedValue<N> {
        return when (nodeReader.kindOf(node)) {
            JsonLikeType.STRING -> resolveString(node, filePath, pointer)
            JsonLikeType.OBJECT -> resolveObject(node, pointer, filePath)
            JsonLikeType.ARRAY -> resolveArray(node, pointer, filePath)
            // Other node kinds carry no templates and are kept as they are
            else -> ResolvedValue(node)
        }
    }

    /**
     * Rebuilds the object in the order propertiesOf yields the properties, keeping each key. For
     * example, key "host" under the root gets pointer /host. Every property is resolved even after
     * a sibling fails, and all of their results are combined.
     */
    private fun resolveObject(node: N, pointer: JsonPointer, filePath: String): ResolvedValue<N> {
        val resolvedProperties = mutableListOf<JsonLikeProperty<N>>()
        val resolvedResults = mutableListOf<Result>()
        var traceIndex = TemplateTraceIndex<N>()
        for (property in nodeReader.propertiesOf(node)) {
            val resolved = resolveNode(property.value, pointer.appendProperty(property.key), filePath)
            resolvedResults += resolved.result
            traceIndex = traceIndex.merge(resolved.traceIndex)
            resolvedProperties += JsonLikeProperty(resolved.value, property.key)
        }
        return ResolvedValue(nodeReader.fromProperties(resolvedProperties), Result.fromResults(resolvedResults), traceIndex)
    }

    /**
     * Works like resolveObject but over elements. The pointer uses the element's own index, so the
     * item at index 2 under /hosts gets /hosts/2.
     */
    private fun resolveArray(node: N, pointer: JsonPointer, filePath: String): ResolvedValue<N> {
        val resolvedItems = mutableListOf<N>()
        val resolvedResults = mutableListOf<Result>()
        var traceIndex = TemplateTraceIndex<N>()

        for (element in nodeReader.elementsOf(node)) {
            val itemPointer = pointer.appendIndex(element.index)
            val resolved = resolveNode(element.value, itemPointer, filePath)
            resolvedResults += resolved.result
            resolvedItems += resolved.value
            traceIndex = traceIndex.merge(resolved.traceIndex)
        }

        return ResolvedValue(nodeReader.fromElements(resolvedItems), Result.fromResults(resolvedResults), traceIndex)
    }

    private fun resolveString(node: N, filePath: String, pointer: JsonPointer): ResolvedValue<N> {
        // A node that asString cannot read as text is returned unchanged.
        val value = nodeReader.asString(node) ?: return ResolvedValue(node)
        // Only strings containing a template marker are parsed
        if ("\${" !in value) return ResolvedValue(node)

        val context = ResolutionContext(filePath, pointer)
        // A parse failure leaves the string untouched and reports each diagnostic through
        // resolveAll.
        return when (val template = templateParser.resolve(value)) {
            is TemplateResult.Failure -> ResolvedValue(node, resolveAll(context, template))
            is TemplateResult.Success -> resolveSegment(node, value, template.value, context)
        }
    }

    private fun resolveSegment(
        originalNode: N,
        originalValue: String,
        segment: TemplateSegment,
        context: ResolutionContext
    ): ResolvedValue<N> {
        return when (segment) {
            // Literal means nothing needs substituting, so the original node is kept.
            TemplateSegment.Literal -> ResolvedValue(originalNode)
            is TemplateSegment.WholeExpression -> resolveWholeExpression(originalNode, context, originalValue, segment.expression)
            is TemplateSegment.Interpolated -> resolveInterpolated(originalNode, originalValue, segment.parts, context)
        }
    }

    /**
     * A string that is exactly one expression is replaced by the referenced node itself, so that
     * node's kind is kept rather than turned into text. The trace records the source and the value
     * that was found.
     */
    private fun resolveWholeExpression(
        originalNode: N,
        context: ResolutionContext,
        originalValue: String,
        expression: TemplateNode.TemplateExpression
    ): ResolvedValue<N> {
        val source = expressionEvaluator.resolve(expression)
        val resolved = resolveReference(originalNode, context, source)
        return resolved.map(
            TemplateNodeTrace.WholeExpressionTemplateNodeTrace(
                pointer = context.pointer,
                originalText = originalValue,
                expression = ResolvedExpressionTrace(selection = source, resolvedValue = resolved.value)
            )
        )
    }

    /**
     * Builds the text part by part and stops at the first failing part. It then returns the
     * original node with that failure, and any trace parts gathered so far are dropped. For
     * example, "a-${x}-b" with x rendered as "7" gives "a-7-b", which parseString then turns into
     * a node.
     */
    private fun resolveInterpolated(
        originalNode: N,
        original: String,
        parts: List<TemplateNode>,
        context: ResolutionContext
    ): ResolvedValue<N> {
        val out = StringBuilder()
        val traceParts = mutableListOf<TemplatePartTrace<N>>()

        for (part in parts) {
            val resolved = resolvePart(originalNode, part, context)
            if (resolved.result.isSuccess().not()) return ResolvedValue(originalNode, resolved.result)
            out.append(resolved.value)
            resolved.tracePart?.let { traceParts += it }
        }

        val interpolatedValue = out.toString()
        return ResolvedValue(
            value = nodeReader.parseString(interpolatedValue),
            traceIndex = TemplateTraceIndex<N>().withNode(
                TemplateNodeTrace.InterpolatedTemplateNodeTrace(
                    pointer = context.pointer,
                    originalText = original,
                    parts = traceParts,
                    resolvedText = interpolatedValue
                )
            )
        )
    }

    private fun resolvePart(
        originalNode: N,
        part: TemplateNode,
        context: ResolutionContext
    ): ResolvedInterpolationPart<N> {
        return when (part) {
            is TemplateNode.TemplateText -> ResolvedInterpolationPart(
                value = part.text,
                tracePart = TemplatePartTrace.LiteralTemplatePartTrace(part.text)
            )

            is TemplateNode.TemplateExpression -> resolveExpressionPart(originalNode, context, part)
        }
    }

    /**
     * A failed lookup gives empty text and no trace part, and resolveInterpolated then stops on
     * its failure.
     */
    private fun resolveExpressionPart(
        originalNode: N,
        context: ResolutionContext,
        expression: TemplateNode.TemplateExpression
    ): ResolvedInterpolationPart<N> {
        val source = expressionEvaluator.resolve(expression)
        val resolved = resolveReference(originalNode, context, source)
        if (resolved.result.isSuccess().not()) return ResolvedInterpolationPart(value = "", result = resolved.result)

        // Rendering can also fail, so the result returned below is the rendering result rather
        // than the lookup result.
        val rendered = renderValue(resolved.value, context, source)

        return ResolvedInterpolationPart(
            value = rendered.value,
            result = rendered.result,
            tracePart = TemplatePartTrace.ExpressionTemplatePartTrace(
                resolvedText = rendered.value,
                expression = ResolvedExpressionTrace(selection = source, resolvedValue = resolved.value)
            )
        )
    }

    /**
     * Looks up source.raw through the accessor. On failure the original node is kept and the
     * message is reported at the expression's value range in the file.
     */
    private fun resolveReference(
        originalNode: N,
        context: ResolutionContext,
        source: InterpolationSource
    ): ResolvedValue<N> {
        return when (val parsed = valueSource.resolve(source.raw)) {
            is ParseResult.Success -> ResolvedValue(parsed.value)
            is ParseResult.Failure -> ResolvedValue(
                originalNode,
                errorReporter.valueFailure(parsed.message, context.pointerPath, context.toSourceLocation(source.valueRange))
            )
        }
    }

    /**
     * A node that asString can read is used as it is, and any other node goes through toText. An
     * exception thrown by either gives empty text and an interpolation failure, with a fixed
     * message used when the exception carries none.
     */
    private fun renderValue(
        node: N,
        context: ResolutionContext,
        source: InterpolationSource
    ): ResolvedValue<String> {
        return try {
            val value = nodeReader.asString(node) ?: valueSource.toText(node)
            ResolvedValue(value)
        } catch (error: Throwable) {
            ResolvedValue(
                "",
                errorReporter.interpolationFailure(
                    error.message ?: "Could not render template value for interpolation",
                    context.pointerPath,
                    context.toSourceLocation(source.valueRange)
                )
            )
        }
    }

    /**
     * Turns every diagnostic of a failed parse into a parse failure at its own range, then
     * combines them into one result.
     */
    private fun resolveAll(
        context: ResolutionContext,
        failure: TemplateResult.Failure
    ): Result =
        Result.fromResults(
            failure.diagnostics.map { diagnostic ->
                errorReporter.parseFailure(
                    diagnostic.message,
                    context.pointerPath,
                    context.toSourceLocation(diagnostic.range)
                )
            }
        )
}
