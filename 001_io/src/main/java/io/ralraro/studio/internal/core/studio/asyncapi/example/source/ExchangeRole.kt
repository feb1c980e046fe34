/*
 * Lists four exchange roles, used as keys for the desired parts.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

enum class ExchangeRole {
    PRIMARY,
    REPLY,
    RETRY,
    DLQ
}
