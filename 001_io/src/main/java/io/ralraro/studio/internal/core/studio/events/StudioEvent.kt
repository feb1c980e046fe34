/*
 * Carries one streamed event, and toString renders it as event, id and data lines followed by a
 * blank line.
 */
package io.ralraro.studio.internal.core.studio.events

data class StudioEvent(val id: String, val type: StreamEventType, val data: String) {
    override fun toString(): String {
        return """
        event: ${type.value}
        id: $id
        data: $data
        """.trimIndent() + "\n\n"
    }
}
