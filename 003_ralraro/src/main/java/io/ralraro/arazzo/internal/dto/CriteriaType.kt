/*
 * Lists the criterion kinds and converts each one to and from its lowercase JSON string.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class CriteriaType(val type: String) {
    SIMPLE("simple"), REGEX("regex"), JSON_PATH("jsonpath"), XPATH("xpath");

    /**
     * Output is the type string, not the constant name; for example JSON_PATH is written as
     * "jsonpath".
     */
    @JsonValue
    fun toValue(): String = type

    companion object {
        /**
         * Matching is exact and case-sensitive, so "JsonPath" throws IllegalArgumentException and
         * fails deserialisation.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): CriteriaType =
            entries.find { it.type == value }
                ?: throw IllegalArgumentException("Unknown type: $value")
    }
}
