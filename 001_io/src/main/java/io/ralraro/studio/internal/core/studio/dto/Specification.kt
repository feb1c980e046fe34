package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** A workspace specification named by its path. */
@Serializable
data class Specification(val path: String)
