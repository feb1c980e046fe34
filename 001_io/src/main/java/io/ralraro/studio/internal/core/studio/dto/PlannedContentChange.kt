/*
 * Serializable pair of after and before strings, with a location that may be null.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlannedContentChange(val after: String, val before: String, val location: String?)
