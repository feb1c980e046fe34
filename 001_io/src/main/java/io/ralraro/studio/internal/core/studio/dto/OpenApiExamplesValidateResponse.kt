/*
 * Serializable result of validating one example, with optional error details.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesValidateResponse(
    val exampleId: String,
    val errorMessage: String? = null,
    val errorList: List<OpenApiExampleValidationIssue> = emptyList(),
    val isPartialFailure: Boolean = false
)
