/*
 * Serializable validation outcome keyed by exampleId; every other field has a default, so only
 * exampleId must be supplied.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class AsyncExampleValidationResult(
    val exampleId: String,
    val errorMessage: String? = null,
    val errorList: List<AsyncExampleValidationIssue> = emptyList(),
    val isPartialFailure: Boolean = false,
)
