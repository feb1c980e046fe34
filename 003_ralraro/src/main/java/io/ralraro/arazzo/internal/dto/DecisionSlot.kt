/*
 * Maps the slot names onSuccess, onFailure and successCriteria to enum constants in both
 * directions when Jackson reads or writes JSON.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class DecisionSlot(val value: String) {
    ON_SUCCESS("onSuccess"),
    ON_FAILURE("onFailure"),
    SUCCESS_CRITERIA("successCriteria"),
    ;

    @JsonValue
    fun toValue() = value

    companion object {
        /**
         * Matching is exact and case-sensitive, and any other string throws
         * IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String) = entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown type: $value")
    }
}
