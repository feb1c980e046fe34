/*
 * Lists the places a parameter may appear, each tied to its lowercase JSON string; Jackson reads
 * it through fromValue and writes it through toString.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import kotlin.jvm.JvmStatic

enum class ParameterIn(val value: String) {
    Cookie("cookie"),

    Header("header"),

    Path("path"),

    Channel("channel"),

    Query("query");

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ParameterIn {
            // Only these five exact strings are accepted; any other string, including a different
            // casing, throws IllegalArgumentException.
            return when (value) {
                "cookie" -> Cookie
                "header" -> Header
                "path" -> Path
                "query" -> Query
                "channel" -> Channel
                else -> throw IllegalArgumentException("Invalid `in` value: $value")
            }
        }
    }

    @JsonValue
    override fun toString(): String {
        return value
    }
}
