/*
 * Turns a named stub's operation, request-variant and response-variant pointer strings into
 * resolved document nodes, bundled as an OperationSelection. Each string is parsed into a
 * ParsedPointer and then looked up through the WorkspaceSession's planForPointer against the same
 * SourceDocument. Every step returns an EditResult, and the first Failure is returned unchanged,
 * so later lookups do not run. A response node that is not found is retried as the default
 * response.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.core.NamedStubSource
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession

internal class OperationSelectionResolver(
    private val resolver: WorkspaceSession,
) {
    fun resolveOperation(document: SourceDocument, stub: NamedStubSource): EditResult<OperationSelection> {
        val parsedPointer = ParsedPointer.parse(stub.operationPointer)
        if (parsedPointer is EditResult.Failure) return parsedPointer

        val parsed = (parsedPointer as EditResult.Success).value
        // The path item is looked up from head() of the operation pointer, and the operation from
        // the full pointer.
        val pathItem = resolver.planForPointer(document, parsed.pointer.head())
        if (pathItem is EditResult.Failure) return pathItem

        val operation = resolver.planForPointer(document, parsed.pointer)
        if (operation is EditResult.Failure) return operation

        val requestBody = resolveRequestBody(document, stub.requestVariantPointer)
        if (requestBody is EditResult.Failure) return requestBody

        val response = resolveResponseSelection(document, stub.responseVariantPointer)
        if (response is EditResult.Failure) return response

        return EditResult.Success(
            OperationSelection(
                pathItem = (pathItem as EditResult.Success).value,
                operation = (operation as EditResult.Success).value,
                requestBody = (requestBody as EditResult.Success).value,
                response = (response as EditResult.Success).value,
            )
        )
    }

    private fun resolveRequestBody(document: SourceDocument, requestPointer: String): EditResult<ContentSelection?> {
        val parsedPointer = ParsedPointer.parse(requestPointer)
        if (parsedPointer is EditResult.Failure) return parsedPointer

        val requestMediaType = (parsedPointer as EditResult.Success).value.getRequestMediaType()
        if (requestMediaType is EditResult.Failure) return requestMediaType

        // A request pointer with no media type means there is no request body, so the result is
        // Success(null) and no node is looked up.
        val selectedMediaType = (requestMediaType as EditResult.Success).value ?: return EditResult.Success(null)
        return resolveRequestVariant(document, parsedPointer.value, selectedMediaType)
    }

    private fun resolveResponseSelection(document: SourceDocument, selection: String): EditResult<OpenApiResponseSelection> {
        val parsedPointer = ParsedPointer.parse(selection)
        if (parsedPointer is EditResult.Failure) return parsedPointer

        val parsed = (parsedPointer as EditResult.Success).value
        // This is rejected before any lookup, with a message that names the raw selection string.
        // resolveResponse checks again because it also receives the rewritten pointer from
        // withDefaultResponse.
        if (parsed.getResponseCode() == null) {
            return invalidResult("Response selection '$selection' is not a valid response pointer.")
        }

        return resolveResponse(document, parsed)
    }

    private fun resolveResponse(document: SourceDocument, parsed: ParsedPointer): EditResult<OpenApiResponseSelection> {
        val status = parsed.getResponseCode() ?: return invalidResult(
            "Response pointer '${parsed.pointer}' has no response status."
        )

        val responsePointer = parsed.getResponsePointer() ?: return invalidResult(
            "Response pointer '${parsed.pointer}' is missing its response node."
        )
        val response = resolver.planForPointer(document, responsePointer)
        if (response is EditResult.Failure) {
            // Only NOT_FOUND on a non-default status falls back. For example, status "404" with no
            // such response node is retried with parsed.withDefaultResponse(). Other error codes,
            // or a missing "default" itself, are returned as they are, which also ends the
            // recursion.
            if (response.error.code != ErrorCode.NOT_FOUND || status == "default") {
                return response
            }
            return resolveResponse(document, parsed.withDefaultResponse())
        }

        val mediaType = parsed.getResponseMediaType()
        if (mediaType is EditResult.Failure) return mediaType

        // A null media type gives Success(null) content. Otherwise the content node is looked up
        // from the whole parsed pointer, not from getResponsePointer().
        val responseContent = (mediaType as EditResult.Success).value?.let { resolveRequestVariant(document, parsed, it) }
            ?: EditResult.Success(null)
        if (responseContent is EditResult.Failure) return responseContent

        return EditResult.Success(
            OpenApiResponseSelection(
                status = status,
                response = (response as EditResult.Success).value,
                responseContent = (responseContent as EditResult.Success).value,
            )
        )
    }

    private fun resolveRequestVariant(
        document: SourceDocument,
        parsed: ParsedPointer,
        requestMediaType: String,
    ): EditResult<ContentSelection> {
        // Looks up the full parsed pointer and pairs the resulting node with the media type the
        // caller supplied. It serves both request and response content.
        val variant = resolver.planForPointer(document, parsed.pointer)
        if (variant is EditResult.Failure) return variant

        return EditResult.Success(
            ContentSelection(requestMediaType, (variant as EditResult.Success).value)
        )
    }

    /**
     * INVALID_SOURCE marks a malformed pointer, unlike the lookup failures that pass through from
     * planForPointer.
     */
    private fun <T> invalidResult(message: String): EditResult<T> {
        return EditResult.factory.failure(ErrorCode.INVALID_SOURCE, message)
    }
}
