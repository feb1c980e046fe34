package io.ralraro.async.internal.messages

/**
 * value is the prefix of a location expression. For example, "$message.header#/id" maps to HEADER.
 * The backslash only stops string templating.
 */
enum class CorrelationSource(val value: String) {
    HEADER("\$message.header#"),
    PAYLOAD("\$message.payload#");

    companion object {
        /**
         * Returns the CorrelationSource for the given prefix.
         * @throws IllegalArgumentException if the prefix is invalid.
         */
        fun fromPrefix(s: String): CorrelationSource {
            // Only the start of the string is checked. Any other prefix throws.
            return when {
                s.startsWith(HEADER.value) -> HEADER
                s.startsWith(PAYLOAD.value) -> PAYLOAD
                else -> throw IllegalArgumentException("Invalid correlation location: $s")
            }
        }
    }
}
