/*
 * Serializable payload carrying one enabled flag, with type defaulting to the class name.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ActuatorEvent(val type: String = "ActuatorEvent", val enabled: Boolean)
