/*
 * Serializable wrapper that carries a single error message string.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.utilities.exceptionCauseMessage
import kotlinx.serialization.Serializable

@Serializable
data class Error(val message: String) {
    /**
     * The message comes from passing the Throwable through exceptionCauseMessage.
     */
    constructor(exception: Throwable): this(exceptionCauseMessage(exception))
}
