/*
 * Contract for handlers that take a timeout and check markers, possibly returning null.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.internal.messages.Marker
import java.time.Duration

interface ConnectionHandler {
    fun setTimeout(duration: Duration)

    fun check(marker: Marker) : Boolean?
}
