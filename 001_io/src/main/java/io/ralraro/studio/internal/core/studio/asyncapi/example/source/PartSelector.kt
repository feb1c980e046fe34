/*
 * Selects one message part, payload or headers, each with a lowercase wire name.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

enum class PartSelector(val wireName: String) {
    PAYLOAD("payload"),
    HEADERS("headers"),
}
