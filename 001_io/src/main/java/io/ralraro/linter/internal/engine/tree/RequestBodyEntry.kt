/*
 * Bundles a Swagger request body with the operation it belongs to and its source location into one
 * value.
 */
package io.ralraro.linter.internal.engine.tree

import io.ralraro.linter.internal.entries.OperationEntry
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.parameters.RequestBody

/**
 * Being a data class, equality and hashing compare all three fields.
 */
internal data class RequestBodyEntry(
    val operation: OperationEntry,
    val requestBody: RequestBody,
    val location: SourceLocation,
)
