/*
 * Enumerates the version strings a selector type may declare. Jackson serializes each constant as
 * its value and parses strings back through fromValue. Which versions suit which type is decided
 * by ExpressionSelectorType.allowedVersions.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ExpressionSelectorVersion(@get:JsonValue val value: String) {
    XPATH_31("xpath-31"),
    XPATH_30("xpath-30"),
    XPATH_20("xpath-20"),
    XPATH_10("xpath-10"),
    JSONPATH_RFC9535("rfc9535"),
    JSONPOINTER_RFC6901("rfc6901"),
    JSONPATH_DRAFT_GOESSNER_DISPATCH_JSONPATH_00("draft-goessner-dispatch-jsonpath-00");

    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromValue(value: String): ExpressionSelectorVersion {
            // Requires an exact string match; any other string throws, listing all accepted
            // versions.
            return entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported expression version '$value'. Must be one of: ${entries.joinToString { it.value }}")
        }
    }
}
