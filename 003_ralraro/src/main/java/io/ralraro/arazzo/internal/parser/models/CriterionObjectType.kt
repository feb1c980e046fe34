/*
 * Maps the four lowercase criterion type strings to enum constants and back for Jackson.
 * Serialization writes the lowercase value, while parsing needs an exact, case-sensitive match.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class CriterionObjectType(val value: String) {
    Jsonpath("jsonpath"),
    Regex("regex"),
    Simple("simple"),
    Xpath("xpath");

    @JsonValue
    override fun toString(): String = value

    companion object {
        /**
         * Any other string, such as "JSONPATH", throws IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): CriterionObjectType = when (value) {
            "jsonpath" -> Jsonpath
            "simple" -> Simple
            "regex" -> Regex
            "xpath" -> Xpath
            else -> throw IllegalArgumentException("criterion type not supported: $value")
        }
    }
}
