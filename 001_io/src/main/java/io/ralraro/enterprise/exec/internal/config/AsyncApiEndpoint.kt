/*
 * Holds an AsyncAPI endpoint's host, protocol and broker type as a value.
 */
package io.ralraro.enterprise.exec.internal.config

import io.ralraro.async.internal.client.config.BrokerType

internal data class AsyncApiEndpoint(
    val host: String,
    val protocol: String,
    val type: BrokerType
)
