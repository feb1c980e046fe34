package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Answer to a form save: the config file's workspace path and the format it was written in. */
@Serializable
data class ConfigFormSaveResponse(val saved: Boolean, val configFile: String, val configFileName: String)
