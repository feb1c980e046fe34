/*
 * Immutable record of one operation and its SourceLocation; hasSecurityField is kept apart from
 * securityRequirementNames, so a present but empty list can be told from an absent field.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.model.SourceLocation

data class SyntaxOperationEntry(
    val path: String,
    val method: String,
    val operationId: String?,
    val tags: List<String>,
    val responseCodes: List<String>,
    val location: SourceLocation,
    val hasSecurityField: Boolean,
    val securityRequirementNames: List<List<String>>,
    val parameters: List<SyntaxParameterEntry>,
)
