package io.ralraro.async.internal.client

/** The callers' name for [ServerWithFeatureMetadata]: a server a client connects to. */
typealias ClientEndpoint = ServerWithFeatureMetadata
