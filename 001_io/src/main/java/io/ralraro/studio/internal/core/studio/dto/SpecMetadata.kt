package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** The items of a specification (endpoints, operations, steps) and the host they are served on. */
@Serializable
data class SpecMetadata<T>(val data: List<T>, val host: String = "")
