/*
 * Carries the outcome of an Arazzo export: a spec file path, a configuration error or a workflow
 * export error, each optional and null by default.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ArazzoExportResponse(
    val specFilePath: String? = null,
    val configurationError: String? = null,
    val workflowExportError: String? = null
)
