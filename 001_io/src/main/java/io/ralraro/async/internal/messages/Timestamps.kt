/*
 * Supplies the current instant, which describe prints as the message timestamp.
 */
package io.ralraro.async.internal.messages

import java.time.Instant

const val TIMESTAMP = "TIMESTAMP"

fun getCurrentTimestamp(): Instant = Instant.now()
