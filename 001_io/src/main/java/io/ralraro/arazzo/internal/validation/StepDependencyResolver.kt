/*
 * Works out, for each workflow step, which of its declared outputs later steps read. Each step's
 * inputs (parameters, request payloads and their replacements, receive correlation ids, GraphQL
 * extensions) are gathered as values. These are walked recursively, and each string's template
 * names are parsed as criterion expressions to pull out runtime operand paths. Paths of the
 * steps.<id>.outputs kind are matched to the longest declared output of the referenced step and
 * added to that step's set. The sets belong to the instance and are filled by stepDependencies, so
 * repeated calls re-add the same names without duplicates.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.conversion.TemplateResolver
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.criteria.expression.RuntimeOperandPath
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.parse.CriterionParser
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionSelector
import io.ralraro.arazzo.internal.parser.models.ReplacementElement
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.parser.models.step.StepObjectAction
import io.ralraro.arazzo.internal.parser.models.step.rpc.RpcRequestBody
import io.ralraro.arazzo.internal.parser.models.step.rpc.grpc.GrpcStreamingRequestBodyObject
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep

internal class StepDependencyResolver(private val workflow: ArazzoWorkflow) {
    /**
     * Grouped rather than associated so that a stepId shared by several steps stays visible as a
     * list with more than one entry.
     */
    private val stepIndicesById: Map<String, List<IndexedValue<ArazzoStep>>> =
        workflow.steps.withIndex().groupBy { it.value.stepId }

    /**
     * One insertion-ordered set per step index, created up front so getValue never throws; keying
     * by index keeps steps with duplicate ids apart.
     */
    private val dependenciesByIndex: Map<Int, LinkedHashSet<String>> =
        workflow.steps.indices.associateWith { linkedSetOf<String>() }

    // For each step, the outputs that later steps reference
    fun stepDependencies(): Map<String, Set<String>> {
        // The scanning step's index is passed along so that only steps before it can be credited.
        workflow.steps.forEachIndexed { index, step ->
            collectInputValues(step)
                .asSequence()
                .flatMap(::valueReferences)
                .mapNotNull(::toStepOutputReference)
                .forEach { reference ->
                    recordDependency(reference, index)
                }
        }

        // Keyed by stepId, so with duplicate ids the last step's set wins; toSet hands out a copy
        // so callers cannot change the internal sets.
        return workflow.steps.withIndex().associate { (index, step) ->
            step.stepId to dependenciesByIndex.getValue(index).toSet()
        }
    }

    // Only references to a uniquely identified, earlier step are recorded
    private fun recordDependency(reference: StepOutputReference, index: Int) {
        val candidates = stepIndicesById[reference.stepId] ?: return
        val dependency = candidates.singleOrNull() ?: return
        // An equal index means a step reading its own outputs, which is skipped just like a
        // forward reference.
        if (dependency.index >= index) return
        // Example: with outputs {a, a.b} and path [a, b, c], a.b is recorded; a path that matches
        // no declared output records nothing.
        val dependencyName = reference.matchLongestOutput(dependency.value.outputs.keys) ?: return

        dependenciesByIndex.getValue(dependency.index).add(dependencyName)
    }

    private fun collectInputValues(step: ArazzoStep): List<ArazzoValue> {
        val values = mutableListOf<ArazzoValue>()
        step.parameters.forEach { parameter ->
            values += parameter.value.resolveValue()
        }

        // Step types other than these four contribute only their parameters.
        when (step) {
            is HttpStep -> {
                step.requestBody?.let { requestBody ->
                    values += collectPayloadValues(requestBody.payload, requestBody.replacements)
                }
            }

            is AsyncStep -> {
                step.requestBody?.let { requestBody ->
                    values += collectPayloadValues(requestBody.payload, requestBody.replacements)
                }
                // The correlation id counts as an input only for receive actions.
                if (step.action == StepObjectAction.Receive) {
                    step.correlationId?.let { values += it }
                }
            }

            is GrpcStep -> {
                // A single body is scanned only if it is a RequestBodyObject, and stream messages
                // only if they are GrpcStreamingRequestBodyObject; other body types contribute
                // nothing.
                step.requestBody?.let { requestBody ->
                    when (requestBody) {
                        is RpcRequestBody.Single<*> -> {
                            (requestBody.body as? RequestBodyObject)?.let { body ->
                                values += collectPayloadValues(body.payload, body.replacements)
                            }
                        }
                        is RpcRequestBody.Stream<*> -> {
                            requestBody.messages
                                .filterIsInstance<GrpcStreamingRequestBodyObject>()
                                .forEach { message ->
                                    values += collectPayloadValues(message.payload, message.replacements)
                                }
                        }
                    }
                }
            }

            is GraphQLStep -> {
                // Extension map values are scanned, and the selector adds its expression text as a
                // string so that it is parsed like any template.
                step.graphqlOperation.requestExtensions?.values?.let { values += it }
                step.graphqlOperation.extensionsSelector?.let { selector ->
                    values += ArazzoValue.StringValue(selector.context.expression)
                }
            }
        }
        return values.toList()
    }

    private fun collectPayloadValues(payload: ArazzoValue?, replacements: List<ReplacementElement>?): List<ArazzoValue> {
        val values = mutableListOf<ArazzoValue>()
        payload?.let { values += it }
        (replacements ?: emptyList()).forEach { replacement ->
            values += replacement.value.resolveValue()
        }
        return values.toList()
    }

    // Matches paths of the form steps.<stepId>.outputs.<path...>
    private fun toStepOutputReference(path: RuntimeOperandPath): StepOutputReference? {
        // Example: root steps with segments [login, outputs, token] gives stepId login and
        // outputPath [token]; steps.login.outputs has only two segments and is rejected.
        if (path.root != "steps" || path.segments.size < 3 || path.segments[1] != "outputs") {
            return null
        }
        return StepOutputReference(stepId = path.segments[0], outputPath = path.segments.drop(2))
    }

    /**
     * Selectors become string values holding their expression, so valueReferences parses them the
     * same way as literal strings.
     */
    private fun ArazzoResolvableValue.resolveValue(): ArazzoValue =
        when (this) {
            is ArazzoResolvableValue.LiteralOrExpression -> value
            is ExpressionSelector -> ArazzoValue.StringValue(context.expression)
        }

    /**
     * Recurses into array elements and map values; map keys and non-string scalars yield no
     * references.
     */
    private fun valueReferences(value: ArazzoValue): Sequence<RuntimeOperandPath> =
        when (value) {
            is ArazzoValue.AnythingArrayValue -> value.value.asSequence().flatMap(::valueReferences)
            is ArazzoValue.AnythingMapValue -> value.value.values.asSequence().flatMap(::valueReferences)
            is ArazzoValue.StringValue -> TemplateResolver.referencedNames(value.value)
                .flatMap(::parseExpressionReferences)
            else -> emptySequence()
        }

    /**
     * An expression that fails to parse yields no references instead of stopping the scan.
     */
    private fun parseExpressionReferences(expression: String): Sequence<RuntimeOperandPath> {
        val parsed = CriterionParser.parse(expression)
        return when (parsed) {
            is CriterionResult.Failure -> emptySequence()
            is CriterionResult.Success -> expressionReferences(parsed.value)
        }
    }

    /**
     * Index and Access recurse into their target, Not into its operand, and Logical and Comparison
     * into both sides, so every runtime operand in the tree is found.
     */
    private fun expressionReferences(expression: Expression): Sequence<RuntimeOperandPath> =
        when (expression) {
            is Expression.Literal -> emptySequence()
            is Expression.RuntimeOperand -> sequenceOf(expression.path)
            is Expression.Index -> expressionReferences(expression.target)
            is Expression.Access -> expressionReferences(expression.target)
            is Expression.Not -> expressionReferences(expression.expression)
            is Expression.Logical -> expressionReferences(expression.left) + expressionReferences(expression.right)
            is Expression.Comparison -> expressionReferences(expression.left) + expressionReferences(expression.right)
        }

    private data class StepOutputReference(
        val stepId: String,
        val outputPath: List<String>,
    ) {
        // Longest output name whose dotted segments prefix the referenced path
        fun matchLongestOutput(candidates: Set<String>): String? =
            candidates
                .asSequence()
                .filter { candidate ->
                    val candidateSegments = candidate.split(".")
                    // The size check rejects candidates longer than the path, such as a.b.c
                    // against [a, b]. Comparing segments rather than raw strings means output a
                    // does not match path [ab, x].
                    outputPath.size >= candidateSegments.size &&
                        outputPath.take(candidateSegments.size) == candidateSegments
                }
                .maxByOrNull(String::length)
    }
}
