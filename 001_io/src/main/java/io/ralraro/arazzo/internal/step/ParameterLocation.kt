/*
 * Lists the places a step parameter can come from, parsed from lowercase names.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.core.pattern.ContractException

enum class ParameterLocation {
    PATH,
    QUERY,
    CHANNEL,
    HEADER,
    COOKIE,
    METADATA,
    VARIABLE;

    companion object {
        fun fromName(name: String): ParameterLocation {
            // Only exact lowercase input matches: "query" gives QUERY, while "Query" throws.
            return entries.find { it.name.lowercase() == name }
                ?: throw ContractException("Parameter type not supported: $name", "STEP")
        }
    }
}
