/*
 * Supplies the wording of Arazzo validation failures by implementing the core MismatchMessages
 * interface. A resolver copied with this object reports missing, optional, unexpected and mistyped
 * keys as parts of the specification.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.core.MismatchMessages
import io.ralraro.core.Result
import io.ralraro.core.utilities.capitalizeFirstChar
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value

object ArazzoMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String) = "Expected $expected, actual was $actual"
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String) = "Expected mandatory $keyLabel \"$keyName\" to be present but was missing from the specification"
    override fun optionalKeyMissing(keyLabel: String, keyName: String) = "Expected optional $keyLabel \"$keyName\" to be present but was missing from the specification"
    override fun unexpectedKey(keyLabel: String, keyName: String) = "${keyLabel.capitalizeFirstChar()} \"$keyName\" in the specification was unexpected"
    /**
     * Only the two type names reach the message and actualValue is dropped, giving "Expected type
     * X, actual was type Y".
     */
    override fun typeMismatch(expectedType: String, actualValue: String?, actualType: String?) = mismatchMessage("type $expectedType", "type $actualType")
    /**
     * A NullValue reads as "nullable", while a Kotlin null reads as "null".
     */
    override fun toPartFromValue(value: Value?): String = when (value) {
        is NullValue -> "nullable"
        else -> value?.type()?.typeName ?: "null"
    }

    /**
     * Prefixes the message with "INVALID CHECK:" and attaches the given breadcrumb.
     */
    fun invalidCheck(breadCrumb: String, message: String): Result = Result.Failure("INVALID CHECK: $message", breadCrumb = breadCrumb)
}
