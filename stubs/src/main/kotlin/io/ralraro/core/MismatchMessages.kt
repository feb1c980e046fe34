// Stand-in for the missing shared library: io.ralraro.core.MismatchMessages, DefaultMismatchMessages,
// MatchFailureDetails (written from their callers).
package io.ralraro.core

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

/** The wording of match failures; implementors reword some of them. */
interface MismatchMessages {
    fun mismatchMessage(expected: String, actual: String): String
    fun unexpectedKey(keyLabel: String, keyName: String): String
    fun expectedKeyWasMissing(keyLabel: String, keyName: String): String

    fun optionalKeyMissing(keyLabel: String, keyName: String): String =
        "Expected optional $keyLabel \"$keyName\" to be present but was missing"

    fun valueMismatch(expected: String, actual: String): String = mismatchMessage(expected, actual)

    fun valueMismatch(expected: Value, actual: Value?): String =
        valueMismatch(expected.displayableValue(), actual?.displayableValue() ?: "nothing")

    fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?): String =
        mismatchMessage(expectedType, listOfNotNull(actualType, actualValue).joinToString(" ").ifBlank { "nothing" })

    fun typeMismatch(expectedType: Pattern, actualValue: Value?): String =
        typeMismatch(inferTypeFromPattern(expectedType), actualValue?.displayableValue(), inferTypeFromValue(actualValue))

    fun patternMismatch(expected: String, actual: String): String = mismatchMessage(expected, actual)

    fun patternMismatch(expected: Pattern, actual: Pattern): String =
        patternMismatch(inferTypeFromPattern(expected), inferTypeFromPattern(actual))

    fun inferTypeFromPattern(pattern: Pattern): String = pattern.typeName

    fun inferTypeFromValue(value: Value?): String? = value?.displayableType() ?: "null"

    fun toPartFromValue(value: Value?): String = when (value) {
        null -> "nothing"
        is NullValue -> "null"
        is ScalarValue -> "${value.displayableType()} ${value.displayableValue()}"
        else -> value.displayableType()
    }
}

object DefaultMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String): String = "Expected $expected, actual was $actual"

    override fun unexpectedKey(keyLabel: String, keyName: String): String =
        "${keyLabel.replaceFirstChar { it.uppercase() }} named \"$keyName\" was unexpected"

    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
        "Expected ${keyLabel.lowercase()} named \"$keyName\" was missing"

    override fun inferTypeFromValue(value: Value?): String = value?.displayableType() ?: "null"
}

/** One failure, flattened: the path to it, its messages, and whether it is only a warning. */
data class MatchFailureDetails(
    val breadCrumbs: List<String> = emptyList(),
    val errorMessages: List<String> = emptyList(),
    val isPartial: Boolean = false,
    val ruleViolationReport: RuleViolationReport? = null,
)
