/*
 * Lists the parameter locations a step may use.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.core.pattern.ContractException

enum class ParameterType {
    PATH, QUERY, CHANNEL, HEADER;

    companion object ParameterTypeParser {
        fun fromName(name: String): ParameterType {
            // Input must be lowercase: "query" matches, but "Query" throws.
            return entries.find { it.name.lowercase() == name }
                ?: throw ContractException("Parameter type not supported: $name", "STEP")
        }
    }
}
