/*
 * Lists the criterion kinds with their lowercase wire names. Jackson writes each constant as its
 * value through toString and reads it back through fromValue.
 */
package io.ralraro.arazzo.internal.async

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class CriteriaType(@field:JsonProperty("value") val value: String) {
    SIMPLE("simple"),
    REGEX("regex"),
    JSON_PATH("jsonpath"),
    XPATH("xpath");

    @JsonValue
    override fun toString(): String = value

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): CriteriaType {
            // Matching is exact and case-sensitive, so "JsonPath" is rejected with a
            // ContractException.
            return entries.firstOrNull { it.value == value }
                ?: throw ContractException("Criteria type not supported: $value", value)
        }
    }
}
