/*
 * Lists the places a step parameter can go, each tied to a key string. The companion parse maps a
 * name to an entry.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.core.pattern.ContractException

enum class ParameterLocation(private val specKey: String) {
    PATH("PARAMETERS.PATH"),
    QUERY("PARAMETERS.QUERY"),
    CHANNEL("PARAMETERS.CHANNEL"),
    HEADER("PARAMETERS.HEADER");

    fun getSpecKey(): String {
        return specKey
    }

    companion object Resolver {
        /**
         * Matches only when type equals an entry name in lower case, so "query" gives QUERY while
         * "Query" throws a ContractException.
         */
        fun parse(type: String): ParameterLocation =
            ParameterLocation.entries.firstOrNull { it.name.lowercase() == type } ?: throw ContractException(
                "Parameter type not supported: $type",
                breadCrumb = "STEP"
            )
    }
}
