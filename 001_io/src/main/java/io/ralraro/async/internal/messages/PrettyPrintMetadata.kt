/*
 * Field labels for pretty-printed messages, with defaults that each instance can override.
 */
package io.ralraro.async.internal.messages

data class PrettyPrintMetadata(
    val timestampKey: String = "Timestamp",
    val payloadKey: String = "Payload",
    val headersKey: String = "Headers",
    val channelKey: String = "Channel",
)
