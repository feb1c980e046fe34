/*
 * One status text, encoded as JSON with a status key.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class Status(val status: String)
