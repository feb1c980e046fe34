/*
 * Maps a correlation location string to header or payload by its prefix.
 */
package io.ralraro.async.core.correlation

enum class CorrelationLocation2(val prefix: String) {
    HEADER("\$message.header#"),
    PAYLOAD("\$message.payload#");

    companion object {
        /**
         * Prefixes are tested in order, and a string matching neither throws
         * IllegalArgumentException.
         */
        fun parse(value: String): CorrelationLocation2 = when {
            value.startsWith(HEADER.prefix) -> HEADER
            value.startsWith(PAYLOAD.prefix) -> PAYLOAD
            else -> throw IllegalArgumentException("Invalid correlation location: $value")
        }
    }
}
