/*
 * Pairs a server's protocol and host with its async feature metadata.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.internal.bindings.AsyncFeatureMetadata

data class ServerWithFeatureMetadata(val protocol: String, val host: String, val featureMetadata: AsyncFeatureMetadata)
