/*
 * Lists where a parameter is placed and converts each entry to and from its lowercase JSON string.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ParameterIn(val `in`: String) {
    PATH("path"),
    QUERY("query"),
    HEADER("header"),
    COOKIE("cookie");

    @JsonValue
    fun toValue(): String = `in`

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ParameterIn {
            // Matching is case-sensitive, so "Query" throws IllegalArgumentException instead of
            // becoming QUERY.
            return entries.find { it.`in` == value }
                ?: throw IllegalArgumentException("Unknown type: $value")
        }
    }
}
