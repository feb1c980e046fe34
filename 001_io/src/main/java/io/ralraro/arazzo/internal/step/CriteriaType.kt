/*
 * Lists the criteria kinds. @JsonValue on toString writes each as its lowercase value, and
 * fromValue reads it back.
 */
package io.ralraro.arazzo.internal.step

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class CriteriaType(@JsonProperty("value") val value: String) {
    SIMPLE("simple"),
    REGEX("regex"),
    JSON_PATH("jsonpath"),
    XPATH("xpath");

    @JsonValue
    override fun toString(): String {
        return value
    }

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): CriteriaType {
            // Matching is exact and case-sensitive, so "JsonPath" throws a ContractException
            // instead of mapping to JSON_PATH.
            return entries.firstOrNull { it.value == value }
                ?: throw ContractException("Criteria type not supported: $value", breadCrumb = value)
        }
    }
}
