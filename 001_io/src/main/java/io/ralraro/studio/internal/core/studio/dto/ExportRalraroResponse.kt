package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Answer to a config export: the config version written and its path in the workspace. */
@Serializable
data class ExportRalraroResponse(val version: Int, val configFilePath: String)
