package io.ralraro.async.internal.client

/** The callers' name for [ServerWithTopics]: a server endpoint with the channels the run uses on it. */
typealias ClientEndpointDefinition = ServerWithTopics
