package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.core.NamedStubSource
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.Result2
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument
import io.ralraro.studio.internal.core.studio.reference.WorkspaceSession

internal class OperationSelectionResolver(
    private val resolver: WorkspaceSession,
) {
    /**
     * Resolves the operation, its path item, request body and response in that order, and returns
     * the first failure unchanged.
     */
    fun resolveOperation(document: SourceDocument, stub: NamedStubSource): Result2<OperationSelection> {
        val parsedPointer = ParsedPointer.parse(stub.operationPointer)
        if (parsedPointer is Result2.Failure) return parsedPointer

        val parsed = (parsedPointer as Result2.Success).value
        // The path item is the operation pointer minus its last token.
        val pathItem = resolver.planForPointer(document, parsed.pointer.head())
        if (pathItem is Result2.Failure) return pathItem

        val operation = resolver.planForPointer(document, parsed.pointer)
        if (operation is Result2.Failure) return operation

        val requestBody = resolveRequestBody(document, stub.requestVariantPointer)
        if (requestBody is Result2.Failure) return requestBody

        val response = resolveResponseSelection(document, stub.responseVariantPointer)
        if (response is Result2.Failure) return response

        return Result2.Success(
            OperationSelection(
                pathItem = (pathItem as Result2.Success).value,
                operation = (operation as Result2.Success).value,
                requestBody = (requestBody as Result2.Success).value,
                response = (response as Result2.Success).value,
            )
        )
    }

    private fun resolveRequestBody(document: SourceDocument, requestPointer: String): Result2<ContentSelection?> {
        val parsedPointer = ParsedPointer.parse(requestPointer)
        if (parsedPointer is Result2.Failure) return parsedPointer

        val requestMediaType = (parsedPointer as Result2.Success).value.getRequestMediaType()
        if (requestMediaType is Result2.Failure) return requestMediaType

        // A pointer that names no request media type means no request body, which is a success
        // rather than an error.
        val selectedMediaType = (requestMediaType as Result2.Success).value ?: return Result2.Success(null)
        return resolveRequestVariant(document, parsedPointer.value, selectedMediaType)
    }

    private fun resolveResponseSelection(document: SourceDocument, selection: String): Result2<OpenApiResponseSelection> {
        val parsedPointer = ParsedPointer.parse(selection)
        if (parsedPointer is Result2.Failure) return parsedPointer

        val parsed = (parsedPointer as Result2.Success).value
        // Checked here so the error quotes the raw selection string.
        if (parsed.getResponseCode() == null) {
            return invalidResult("Response selection '$selection' is not a valid response pointer.")
        }

        return resolveResponse(document, parsed)
    }

    private fun resolveResponse(document: SourceDocument, parsed: ParsedPointer): Result2<OpenApiResponseSelection> {
        val status = parsed.getResponseCode() ?: return invalidResult(
            "Response pointer '${parsed.pointer}' has no response status."
        )

        val responsePointer = parsed.getResponsePointer() ?: return invalidResult(
            "Response pointer '${parsed.pointer}' is missing its response node."
        )
        val response = resolver.planForPointer(document, responsePointer)
        if (response is Result2.Failure) {
            // Only a missing, non-default status falls back to the default response. Any other
            // error is returned, and so is a failure once the status is "default", which ends the
            // recursion.
            if (response.error.code != ErrorCode.NOT_FOUND || status == "default") {
                return response
            }
            return resolveResponse(document, parsed.withDefaultResponse())
        }

        val mediaType = parsed.getResponseMediaType()
        if (mediaType is Result2.Failure) return mediaType

        // The content variant is looked up at the full pointer. No response media type leaves
        // content null.
        val responseContent = (mediaType as Result2.Success).value?.let { resolveRequestVariant(document, parsed, it) }
            ?: Result2.Success(null)
        if (responseContent is Result2.Failure) return responseContent

        return Result2.Success(
            OpenApiResponseSelection(
                status = status,
                response = (response as Result2.Success).value,
                responseContent = (responseContent as Result2.Success).value,
            )
        )
    }

    /**
     * Serves both request and response content.
     */
    private fun resolveRequestVariant(
        document: SourceDocument,
        parsed: ParsedPointer,
        requestMediaType: String,
    ): Result2<ContentSelection> {
        val variant = resolver.planForPointer(document, parsed.pointer)
        if (variant is Result2.Failure) return variant

        return Result2.Success(
            ContentSelection(requestMediaType, (variant as Result2.Success).value)
        )
    }

    private fun <T> invalidResult(message: String): Result2<T> {
        return Result2.factory.failure(ErrorCode.INVALID_SOURCE, message)
    }
}
