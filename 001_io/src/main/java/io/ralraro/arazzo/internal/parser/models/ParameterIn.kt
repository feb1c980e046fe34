/*
 * Enumerates where a parameter is placed. Each entry maps to the lowercase string used in JSON, in
 * both directions.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ParameterIn(val value: String) {
    Cookie(value = "cookie"),
    Header(value = "header"),
    Path(value = "path"),
    Channel(value = "channel"),
    Query(value = "query"),
    QueryString(value = "querystring"),
    Metadata(value = "metadata"),
    Variable(value = "variable");

    /**
     * Serialization writes the lowercase value, which is the same form that fromValue accepts.
     */
    @JsonValue
    override fun toString(): String = value

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ParameterIn {
            // Matching is exact and case-sensitive, so "Query" or "QUERY" throws instead of
            // mapping to Query.
            return when (value) {
                "cookie" -> Cookie
                "header" -> Header
                "path" -> Path
                "channel" -> Channel
                "query" -> Query
                "querystring" -> QueryString
                "metadata" -> Metadata
                "variable" -> Variable
                else -> throw IllegalArgumentException("Invalid `in` value: $value")
            }
        }
    }
}
