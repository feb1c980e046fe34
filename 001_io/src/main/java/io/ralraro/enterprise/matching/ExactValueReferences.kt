/*
 * Recognizes $(...) references in string values and extracts data paths from those written as
 * $(data.<path>). getDataPath keeps the "data." prefix, so "$(data.user.id)" gives "data.user.id",
 * while non-strings and other forms give null. checkReference turns a parenthesized string that is
 * not a data reference into a HasFailure, and returns null otherwise.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

internal object ExactValueReferences {
    private const val EXACT_KEY = "exact"
    private const val MATCH_TYPE_KEY = "matchType"

    // A reference of the form $(data.<path>)
    private val DATA_REFERENCE_REGEX = Regex("""^\$\(data\.([^()]+)\)$""")
    // Any reference of the form $(<path>)
    private val PARENTHESIZED_REGEX = Regex("""^\$\(([^()]+)\)$""")

    /**
     * Both "$(data.x)" and "$(x)" count; strings with nested parentheses or surrounding text do
     * not.
     */
    fun isReference(value: Value): Boolean = isParenthesized(value)

    fun getDataPath(value: Value): String? = toDataPath(value)

    fun checkReference(value: Value, fallbackPath: String): ReturnValue<EqualityMatcher>? {
        if (isParenthesized(value) && toDataPath(value) == null) {
            return HasFailure(
                "The data reference ${(value as StringValue).string} is invalid. " +
                    "References in 'exact' must start with 'data.', for example $(data.item).",
                fallbackPath,
            )
        }

        // Null means nothing to report, non-references included.
        return null
    }

    private fun toDataPath(value: Value): String? {
        if (value !is StringValue) return null

        val match = DATA_REFERENCE_REGEX.matchEntire(value.string) ?: return null
        // The captured group lacks the prefix, so it is added back here.
        return "data.${match.groupValues[1]}"
    }

    private fun isParenthesized(value: Value): Boolean {
        if (value !is StringValue) return false

        return PARENTHESIZED_REGEX.matches(value.string)
    }
}
