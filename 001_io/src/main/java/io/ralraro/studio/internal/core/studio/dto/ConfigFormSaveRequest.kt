package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The config edited in the form, as JSON; it must be an object. */
@Serializable
data class ConfigFormSaveRequest(val config: JsonElement)
