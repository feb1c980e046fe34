package io.ralraro.studio.internal.core.studio.events

/**
 * Enumerates stream event kinds, each paired with a lowercase string value.
 */
enum class StreamEventType(val value: String) {
    DATA("data"),
    END("end"),
    ERROR("error")
}
