/*
 * Serializable update result where only status is required; error message and example default to
 * null, partial failure to false, and issues to empty.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExamplesUpdateResponse(
    val status: String,
    val errorMessage: String? = null,
    val isPartialFailure: Boolean = false,
    val errorList: List<AsyncExampleValidationIssue> = emptyList(),
    val example: ExampleDescriptorDto? = null,
)
