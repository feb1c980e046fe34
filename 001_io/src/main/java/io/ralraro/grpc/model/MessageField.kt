/*
 * Describes one message field and decodes its options into validation entries once, at
 * construction, which isRequired then searches.
 */
package io.ralraro.grpc.model

import com.squareup.wire.schema.internal.parser.OptionElement
import io.ralraro.grpc.proto.constants.FieldOption

data class MessageField(
    val name: String,
    val type: String,
    val label: String? = null,
    val options: List<OptionElement>? = null
) {
    val parsedOptions: List<FieldValidation> = parseOptions()

    fun isRequired(): Boolean {
        // The first matching entry wins, and its value is converted to text, so only "true" in any
        // case counts; a missing option gives false.
        return parsedOptions.firstOrNull { it.name == FieldOption.REQUIRED.optionName() }
            ?.value?.second?.toString()?.toBoolean() ?: false
    }

    // Only options whose value is itself an option are kept; a nested option value supplies the pair.
    private fun parseOptions(): List<FieldValidation> {
        return options?.mapNotNull { option ->
            val optionValue = option.value
            if (optionValue !is OptionElement) {
                null
            } else {
                val fieldValueAsOption = optionValue.value
                if (fieldValueAsOption is OptionElement) {
                    // For an option whose value is "rules" holding "min" = 5, this gives
                    // FieldValidation("rules", Pair("min", 5)), and the outermost option's name is
                    // dropped.
                    FieldValidation(optionValue.name, Pair(fieldValueAsOption.name, fieldValueAsOption.value))
                } else {
                    FieldValidation(optionValue.name, Pair(optionValue.name, optionValue.value))
                }
            }
        } ?: emptyList()
    }
}
