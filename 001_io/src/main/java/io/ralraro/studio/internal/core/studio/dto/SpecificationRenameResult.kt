/*
 * Carries a rename outcome as serializable data; every field except status has a default, so
 * callers set only the fields that apply.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpecificationRenameResult(
    val status: SpecificationRenameStatus,
    val message: String? = null,
    val refreshRequired: Boolean = false,
    val manualRecoveryRequired: Boolean = false,
    val updatedFiles: List<String> = emptyList(),
    val pathMappings: List<RenamePathChange> = emptyList(),
    val rollbackErrors: List<RenameExecutionError> = emptyList(),
)
