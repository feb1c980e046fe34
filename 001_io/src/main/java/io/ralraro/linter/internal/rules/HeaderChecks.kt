package io.ralraro.linter.internal.rules

import io.swagger.v3.oas.models.responses.ApiResponse

/**
 * Header names are matched case-insensitively, as HTTP header names are.
 */
internal fun hasHeader(
    response: ApiResponse,
    headerName: String,
): Boolean = response.headers.orEmpty().keys.any { name -> name.equals(headerName, ignoreCase = true) }

internal object HeaderChecks {
    fun hasHeader(
        response: ApiResponse,
        headerName: String,
    ): Boolean = io.ralraro.linter.internal.rules.hasHeader(response, headerName)
}
