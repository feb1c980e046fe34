/*
 * Serializable error body holding one message, which a Throwable can supply through
 * exceptionCauseMessage.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.utilities.exceptionCauseMessage
import kotlinx.serialization.Serializable

@Serializable
data class Error(val message: String) {
    constructor(exception: Throwable) : this(exceptionCauseMessage(exception))
}
