/*
 * Holds the keyword names and the shared helpers used to validate 'contains' clauses and phrase
 * their messages. validateContains checks the operand shape and which data references are allowed,
 * using two whole-string patterns. The Int and Pattern extensions produce singular and plural
 * wording and articles. canAssignDistinct and countMaxAssignments solve a small assignment problem
 * by exhaustive backtracking over sets of candidate indices.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

internal const val containsKeyword = "contains"

internal const val atLeastKeyword = "atLeast"

internal const val atMostKeyword = "atMost"

internal const val countKeyword = "count"

internal const val atIndexKeyword = "atIndex"

internal const val inFirstKeyword = "inFirst"

internal const val inLastKeyword = "inLast"

internal const val contiguousKeyword = "contiguous"

internal const val orderKeyword = "order"

private const val defaultFlag = false

val defaultOrder = MatchType.ANY

/**
 * This is the subset whose presence ContainsMatcherFactory records as presentKeywords.
 */
val cardinalityKeys = listOf(atLeastKeyword, atMostKeyword, countKeyword, atIndexKeyword)

/**
 * The list order decides which keyword is named when 'contains' is missing.
 */
val allKeywords = listOf(
    atLeastKeyword,
    atMostKeyword,
    countKeyword,
    atIndexKeyword,
    inFirstKeyword,
    inLastKeyword,
    contiguousKeyword,
    orderKeyword
)

/**
 * Both patterns must match the whole string and disallow parentheses inside. "$(data.item)"
 * matches both, while "$(item)" matches only referencePattern.
 */
private val dataReferencePattern = "^\\$\\(data\\.([^()]+)\\)$".toRegex()

private val referencePattern = "^\\$\\(([^()]+)\\)$".toRegex()

/**
 * A blank crumb yields "[3]" for index 3 instead of appending to the empty path.
 */
fun BreadCrumb.crumbAt(index: Int): BreadCrumb {
    return if (value.isBlank()) BreadCrumb("[$index]") else this.plus(index.toString())
}

/**
 * Strings appear raw, without quotes, and arrays are rendered recursively, so an array holding the
 * strings a and b gives "[a, b]".
 */
fun Value.toText(): String {
    return when (this) {
        is JSONArrayValue -> list.joinToString(prefix = "[", postfix = "]") { it.toText() }
        is StringValue -> string
        else -> this.displayableValue()
    }
}

internal fun ArraySliceKind.describeType(): String {
    return when (this) {
        is SingleContainsOperand -> MatcherSupport.describe(value)
        is AlternativeContainsOperands -> "an alternatives list"
        is ArrayContainsOperands -> "an array"
        is InvalidContainsOperand -> "an invalid value"
    }
}

/**
 * Rebuilds the path without the $( ) wrapper, so "$(data.item)" gives "data.item". Non-strings and
 * non-matching strings give null.
 */
internal fun Value.dataReference(): String? {
    val stringValue = this as? StringValue ?: return null
    val matches = dataReferencePattern.matchEntire(stringValue.string) ?: return null
    return "data.${matches.groupValues[1]}"
}

internal fun StringValue.isWrappedInParens(): Boolean {
    return string.startsWith("(") && string.endsWith(")")
}

/**
 * 0 gives "no array items", and 2 gives "exactly 2 array items".
 */
fun Int.exactCountText(): String {
    return when (this) {
        0 -> "no array items"
        else -> "exactly ${arrayItemsText()}"
    }
}

fun Int.matchesText(): String {
    return "$this ${if (this == 1) "match" else "matches"}"
}

fun Int.arrayItemsText(): String {
    return "$this array ${if (this == 1) "item" else "items"}"
}

fun Int.itemsText(): String {
    return "$this ${if (this == 1) "item" else "items"}"
}

internal fun Pattern.describeWithArticle(): String {
    // "uuid" in any case is shown as "UUID" and forced to "a", because the vowel rule would
    // otherwise give "an UUID". "integer" gets "an".
    val typeName = typeName.let { if (it.equals("uuid", ignoreCase = true)) "UUID" else it }
    val article = when {
        typeName == "UUID" -> "a"
        typeName.firstOrNull()?.lowercaseChar() in setOf('a', 'e', 'i', 'o', 'u') -> "an"
        else -> "a"
    }
    return "$article $typeName"
}

internal fun Int.differentItemsText(): String {
    return "$this different array ${if (this == 1) "item" else "items"}"
}

/**
 * Returns the first error message, or null when the operand is acceptable. The checks run in this
 * order: empty array, valid data reference, a reference without 'data.', then each array item.
 */
internal fun validateContains(value: Value): String? {
    if (value is JSONArrayValue && value.list.isEmpty()) {
        return "The matcher's 'contains' alternatives must not be empty."
    }

    if (value.dataReference() != null) {
        return null
    }

    if (value is StringValue && referencePattern.matches(value.string)) {
        return "The data reference ${value.string} is invalid. References in 'contains' must start with 'data.', for example \$(data.item)."
    }

    // Any non-array value that is not a reference string passes without further checks.
    val alternatives = value as? JSONArrayValue ?: return null
    return alternatives.list.asSequence().mapNotNull { item ->
        when {
            item is JSONArrayValue -> {
                "The matcher cannot use a literal array as a 'contains' alternative. Reference an array-valued matcher through 'data', for example \$(data.items)."
            }

            // Catches items shaped like $(...) whose path does not start with 'data.'.
            item is StringValue && referencePattern.matches(item.string) && item.dataReference() == null -> {
                "The data reference ${item.string} is invalid. References in 'contains' must start with 'data.', for example \$(data.item)."
            }

            else -> null
        }
    }.firstOrNull()
}

// True when every entry of options can be given a value from its set with no value used twice.
internal fun canAssignDistinct(options: List<Set<Int>>, index: Int = 0, used: Set<Int> = emptySet()): Boolean {
    if (index == options.size) {
        return true
    }

    // Tries each value not yet used and backtracks on failure. For [{0,1},{0}], picking 0 first
    // fails, then picking 1 lets the second entry take 0, giving true. An empty options list gives
    // true.
    return options[index].any { alternativeIndex ->
        alternativeIndex !in used && canAssignDistinct(options, index + 1, used + alternativeIndex)
    }
}

// Largest number of entries of options that can be given distinct values from their sets.
internal fun countMaxAssignments(options: List<Set<Int>>, index: Int = 0, used: Set<Int> = emptySet()): Int {
    if (index == options.size) {
        return 0
    }

    // For each entry it takes the larger of assigning a free value or skipping the entry. For
    // [{0},{0}] only one entry can take 0, so the result is 1. The search is exponential, so it
    // suits only small inputs.
    return maxOf(options[index].asSequence().filterNot(used::contains).maxOfOrNull { alternativeIndex ->
        1 + countMaxAssignments(options, index + 1, used + alternativeIndex)
    } ?: 0, countMaxAssignments(options, index + 1, used))
}

/**
 * A blank prefix leaves the text unchanged, and an exact match gives "". Otherwise removePrefix
 * leaves the separator, so "a.b" with prefix "a" gives ".b", and text without the prefix is
 * returned unchanged.
 */
fun String.trimCrumb(prefix: String): String {
    return when {
        prefix.isBlank() -> this
        this == prefix -> ""
        else -> removePrefix(prefix)
    }
}
