/*
 * Serializable event pairing a path with an integer coverage value; the type field defaults to the
 * class name.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class PathCoverageEvent(val type: String = "PathCoverageEvent", val path: String, val coverage: Int)
