/*
 * Serializable update result where only status is required; the error message, partial-failure
 * flag, validation issue list and example default to null, false or empty.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class OpenApiExamplesUpdateResponse(
    val status: String,
    val errorMessage: String? = null,
    val isPartialFailure: Boolean = false,
    val errorList: List<OpenApiExampleValidationIssue> = emptyList(),
    val example: ExampleDescriptorDto? = null,
)
