package io.ralraro.async.internal.snapshot.broker

import java.util.Properties

/** A broker the async mock starts in-process and closes when it stops. */
interface Broker {
    fun start(additionalProperties: Properties = Properties())

    fun close()
}
