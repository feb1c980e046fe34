package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * The workspace config as the config form shows it: the specs it tests ([providedSpecs]) and
 * mocks ([consumedSpecs]), its file name and version. All empty when the workspace has no config.
 */
@Serializable
data class ConfigLoadResponse(
    val providedSpecs: List<ProvidedSpec> = emptyList(),
    val consumedSpecs: List<ConsumedSpec> = emptyList(),
    val configFileName: String? = null,
    val configVersion: Int? = null,
    val latestVersion: Int? = null,
)
