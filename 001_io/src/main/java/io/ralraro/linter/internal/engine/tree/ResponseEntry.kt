/*
 * Bundles one Swagger response with its operation, status code and source location into one value.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.entries.OperationEntry
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.responses.ApiResponse

/**
 * statusCode is a String because OpenAPI response keys include "default" as well as numeric codes.
 */
internal data class ResponseEntry(
    val operation: OperationEntry,
    val statusCode: String,
    val response: ApiResponse,
    val location: SourceLocation,
)
