/*
 * Builds the text of validation failure messages for Arazzo specifications under the core
 * MismatchMessages contract. Values are described by their displayable type, and scalars also show
 * their unformatted value. Key and type messages come from fixed templates, and invalidCheck wraps
 * its text in a partial Failure.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

internal object ArazzoMismatchMessages : MismatchMessages {
    override fun toPartFromValue(value: Value?): String =
        when {
            // NullValue is checked first so it reads "nullable". A null argument, or a value with
            // no displayable type, reads "null". A scalar with type T and value v reads "T with
            // value v".
            value is NullValue -> "nullable"
            value?.displayableType() == null -> "null"
            value !is ScalarValue -> value.displayableType() ?: "null"
            else -> "${value.displayableType()} with value ${value.toUnformattedString()}"
        }

    /**
     * Unlike toPartFromValue, a null argument gives null rather than a string, and NullValue gets
     * no label of its own.
     */
    override fun inferTypeFromValue(value: Value?): String? =
        when {
            value == null -> null
            value !is ScalarValue -> value.displayableType()
            else -> "${value.displayableType()} with value ${value.toUnformattedString()}"
        }

    override fun mismatchMessage(expected: String, actual: String): String = "Expected $expected, actual was $actual"

    override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String =
        "Expected mandatory $keyLabel \"$keyName\" to be present but was missing from the specification"

    override fun optionalKeyMissing(keyLabel: String, keyName: String): String =
        "Expected optional $keyLabel \"$keyName\" to be present but was missing from the specification"

    override fun unexpectedKey(keyLabel: String, keyName: String): String =
        "${capitalizeFirstChar(keyLabel)} \"$keyName\" in the specification was unexpected"

    /**
     * actualValue is ignored. For example, number against string gives "Expected type number,
     * actual was type string".
     */
    override fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?): String =
        mismatchMessage("type $expectedType", "type $actualType")

    /**
     * The expected type becomes the breadcrumb and the actual type goes into the message.
     */
    fun invalidCheck(expectedType: String, actualType: String): Result =
        Result.Failure(
            "INVALID CHECK: $actualType",
            breadCrumb = expectedType,
            isPartial = true,
        )
}
