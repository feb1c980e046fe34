/*
 * Lists the selector and expression types accepted in JSON, each with its wire string and, for
 * path-style types, a default version. Jackson writes a constant as its value and reads one
 * through fromValue. allowedVersions gives the versions valid for each type. SIMPLE and REGEX have
 * no default version and an empty set of allowed versions.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ExpressionSelectorType(
    @get:JsonValue val value: String,
    val defaultVersion: ExpressionSelectorVersion? = null,
) {
    SIMPLE("simple"),
    REGEX("regex"),
    XPATH("xpath", ExpressionSelectorVersion.XPATH_31),
    JSONPATH("jsonpath", ExpressionSelectorVersion.JSONPATH_RFC9535),
    JSONPOINTER("jsonpointer", ExpressionSelectorVersion.JSONPOINTER_RFC6901);

    /**
     * Rebuilt on every access. For each of the three versioned types, the defaultVersion is a
     * member of its set.
     */
    val allowedVersions: Set<ExpressionSelectorVersion>
        get() = when (this) {
            JSONPATH -> setOf(
                ExpressionSelectorVersion.JSONPATH_RFC9535,
                ExpressionSelectorVersion.JSONPATH_DRAFT_GOESSNER_DISPATCH_JSONPATH_00,
            )
            XPATH -> setOf(
                ExpressionSelectorVersion.XPATH_31,
                ExpressionSelectorVersion.XPATH_30,
                ExpressionSelectorVersion.XPATH_20,
                ExpressionSelectorVersion.XPATH_10,
            )
            JSONPOINTER -> setOf(ExpressionSelectorVersion.JSONPOINTER_RFC6901)
            else -> emptySet()
        }

    companion object {
        @JvmStatic
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        fun fromValue(value: String): ExpressionSelectorType {
            // Matching is exact and case-sensitive, so "JSONPATH" throws, and the message lists
            // every accepted value.
            return entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported expression type '$value'. Must be one of: ${entries.joinToString { it.value }}")
        }
    }
}
