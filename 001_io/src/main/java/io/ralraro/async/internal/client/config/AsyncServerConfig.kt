/*
 * Jackson deserializes every AsyncServerConfig through AsyncServerConfigDeserializer.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

@JsonDeserialize(using = AsyncServerConfigDeserializer::class)
sealed interface AsyncServerConfig
