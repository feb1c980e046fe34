/*
 * Lists four message operations, each paired with its lowercase wire name string.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

enum class MessageOperation(val wireName: String) {
    RECEIVE("receive"),
    SEND("send"),
    RETRY("retry"),
    DLQ("dlq"),
}
