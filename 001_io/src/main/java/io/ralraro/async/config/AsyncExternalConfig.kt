package io.ralraro.async.config

import java.util.Properties

/**
 * Client properties given from outside the spec: consumer properties (e.g. from an Arazzo step)
 * and producer properties, added on top of the clients' own settings.
 */
class AsyncExternalConfig(
    val consumerProperties: Properties = Properties(),
    val producerProperties: Properties = Properties(),
)
