/*
 * Collects the places where one OpenAPI operation can hold examples for a stub. It opens the
 * contract file, has OperationSelectionResolver pick the operation that matches the stub, and then
 * walks the path and operation parameters, the selected request body content, the response headers
 * and the selected response content. Each place becomes an OpenApiExampleLocation tagged with an
 * ExampleField and a placement, and all of them are joined into one OpenApiExampleSourceSurface.
 * Every step returns an EditResult, and sections that are absent add nothing.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.core.NamedStubSource
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.document.edit.then
import io.ralraro.studio.internal.core.studio.reference.ResolvedDocumentNode
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession
import io.ralraro.studio.internal.core.studio.examplerows.ExternalExampleValidator

internal class StubExampleBuilder(private val context: WorkspaceSession) {
    private val operationResolver = OperationSelectionResolver(context)

    fun buildFromPath(
        externalValidator: ExternalExampleValidator,
        stubSource: NamedStubSource,
    ): EditResult<OpenApiInlineExampleSourceResolution> {
        // A failure to open the document is handed back unchanged. The identity failure lambdas
        // used throughout this class do the same.
        return context.openDocument(externalValidator.contractFile.toPath()).then({ buildFromOperation(it, stubSource) }, { it })
    }

    fun buildFromOperation(
        document: SourceDocument,
        stubSource: NamedStubSource,
    ): EditResult<OpenApiInlineExampleSourceResolution> {
        // The result pairs the resolved operation with its surface, so callers receive both
        // together.
        return operationResolver.resolveOperation(document, stubSource).then({ operation ->
            buildStub(operation).then({ EditResult.Success(OpenApiInlineExampleSourceResolution(operation, it)) }, { it })
        }, { it })
    }

    private fun buildStub(operation: OperationSelection): EditResult<OpenApiExampleSourceSurface> {
        // Each then with a labeled return either unwraps the success or leaves buildStub with the
        // failure. Sections are therefore collected in this order, and a failure in the parameters
        // stops the later sections from being read.
        val items = collectItems(operation).then({ it }, { return@buildStub it })
        val directRequestExamples = collectMatchingExamples(operation.requestBody, ExampleField.RequestBody).then({ it }, { return@buildStub it })
        val headerExamples = collectHeaders(operation.response).then({ it }, { return@buildStub it })
        val responseContentExamples = collectMatchingExamples(operation.response.responseContent, ExampleField.ResponseBody).then({ it }, { return@buildStub it })
        return EditResult.Success(
            OpenApiExampleSourceSurface(
                locations = items + directRequestExamples + headerExamples + responseContentExamples,
            )
        )
    }

    // Operation-level parameters replace path-level parameters that have the same field.
    private fun collectItems(operation: OperationSelection): EditResult<List<OpenApiExampleLocation>> {
        val pathItem = collectParameters(operation.pathItem).then({ it }, { return@collectItems it })
        val operationParameters = collectParameters(operation.operation).then({ it }, { return@collectItems it })
        // For example, if the path level and the operation both declare a query parameter named
        // limit, the field set holds that parameter. All path-level locations for it are then
        // dropped, including its direct and content ones, and only the operation's locations
        // remain, listed after the surviving path-level ones.
        val overridden = operationParameters
            .mapNotNull { it.field as? ExampleField.Parameter }
            .toSet()
        return EditResult.Success(pathItem.filterNot { it.field in overridden } + operationParameters)
    }

    private fun collectParameters(node: ResolvedDocumentNode): EditResult<List<OpenApiExampleLocation>> {
        // If the node has no parameters entry, the result is null and resolveOrEmpty turns it into
        // an empty list.
        val parameters = node.node.document.findMappingEntry(node.node, "parameters").then({ it }, { return@collectParameters it })
        return resolveOrEmpty(parameters) { pointer ->
            val mutations = pointer.document.sequenceItems(pointer).then({ it }, { return@resolveOrEmpty it })
            flattenResults(
                mutations.map { mutation ->
                    val parameter = context.buildPlan(mutation.start, node.referenceContext).then({ it }, { return@map it })
                    collectQueryParameter(parameter)
                },
            )
        }
    }

    private fun collectQueryParameter(parameter: ResolvedDocumentNode): EditResult<List<OpenApiExampleLocation>> {
        // Both the in and name scalars must be readable. Either one failing ends this parameter
        // with that failure.
        val location = parameter.node.document.scalarValueAt(parameter.node, "in").then({ it }, { return@collectQueryParameter it })
        val locationValue = parseParameterLocation(location).then({ it }, { return@collectQueryParameter it })
        val name = parameter.node.document.scalarValueAt(parameter.node, "name").then({ it }, { return@collectQueryParameter it })
        // This handles every location ParameterLocation recognises, not only query parameters.
        return collectExamplesWithSource(parameter, ExampleField.Parameter.create(locationValue, name))
    }

    private fun parseParameterLocation(text: String): EditResult<ParameterLocation> {
        // Any text that findByValue does not recognise produces an INVALID_SOURCE failure that
        // quotes the text.
        return ParameterLocation.findByValue(text)?.let { EditResult.Success(it) }
            ?: EditResult.factory.failure(
                code = ErrorCode.INVALID_SOURCE,
                message = "Unsupported OpenAPI parameter location '$text'."
            )
    }

    private fun collectHeaders(response: OpenApiResponseSelection): EditResult<List<OpenApiExampleLocation>> {
        val headers = response.response.node.document.findMappingEntry(response.response.node, "headers").then({ it }, { return@collectHeaders it })
        return resolveOrEmpty(headers) { pointer ->
            val moves = pointer.document.mappingEntries(pointer).then({ it }, { return@resolveOrEmpty it })
            flattenResults(
                moves.map { move ->
                    val header = context.buildPlan(move.to, response.response.referenceContext).then({ it }, { return@map it })
                    collectExamplesWithSource(header, ExampleField.ResponseHeader.create(move.label))
                },
            )
        }
    }

    private fun collectExamplesWithSource(
        node: ResolvedDocumentNode,
        field: ExampleField,
    ): EditResult<List<OpenApiExampleLocation>> {
        // The node always gets one Direct location of its own, ahead of one location per media
        // type under its content entry.
        val direct = buildExampleItem(
            node = node,
            field = field,
            placement = ExamplePlacement.Direct,
        ).then({ listOf(it) }, { return@collectExamplesWithSource it })
        return collectContent(node, field).then({ EditResult.Success(direct + it) }, { it })
    }

    private fun collectContent(node: ResolvedDocumentNode, field: ExampleField): EditResult<List<OpenApiExampleLocation>> {
        val content = node.node.document.findMappingEntry(node.node, "content").then({ it }, { return@collectContent it })
        return resolveOrEmpty(content) { pointer ->
            val moves = pointer.document.mappingEntries(pointer).then({ it }, { return@resolveOrEmpty it })
            flattenResults(
                moves.map { move ->
                    val mediaType = context.buildPlan(move.to, node.referenceContext).then({ it }, { return@map it })
                    buildExampleItem(
                        node = mediaType,
                        field = field,
                        placement = ExamplePlacement.Content(move.label),
                    ).then({ EditResult.Success(listOf(it)) }, { it })
                },
            )
        }
    }

    private fun collectMatchingExamples(
        content: ContentSelection?,
        field: ExampleField,
    ): EditResult<List<OpenApiExampleLocation>> {
        // A null selection, such as an operation without a request body, yields an empty list.
        return resolveOrEmpty(content) { selectedContent ->
            buildExampleItem(
                node = selectedContent.owner,
                field = field,
                placement = ExamplePlacement.Content(selectedContent.mediaType),
            ).then({ EditResult.Success(listOf(it)) }, { it })
        }
    }

    private fun buildExampleItem(
        node: ResolvedDocumentNode,
        field: ExampleField,
        placement: ExamplePlacement,
    ): EditResult<OpenApiExampleLocation> {
        // The location is built whether or not an examples entry exists, so it also marks where
        // examples would belong.
        return node.node.document.findMappingEntry(node.node, "examples").then({ anchor ->
            EditResult.Success(
                OpenApiExampleLocation(
                    owner = node.node,
                    examples = anchor,
                    field = field,
                    placement = placement,
                    referenceContext = node.referenceContext,
                )
            )
        }, { it })
    }

    private fun <T> flattenResults(results: List<EditResult<List<T>>>): EditResult<List<T>> {
        // The per-item lists are merged by combine first and only then flattened into one list.
        return results.combine().then({ EditResult.Success(it.flatten()) }, { it })
    }

    // A missing node yields no examples instead of a failure.
    private fun <T> resolveOrEmpty(value: T?, block: (T) -> EditResult<List<OpenApiExampleLocation>>): EditResult<List<OpenApiExampleLocation>> {
        // A null value never reaches block.
        return value?.let(block) ?: EditResult.Success(emptyList())
    }
}
