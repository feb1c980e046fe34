/*
 * Models template content as nodes that are either literal text or an expression, each carrying
 * its text range.
 */
package io.ralraro.enterprise.template.model

import io.ralraro.enterprise.template.TextRange

/**
 * Sealed, so a when over nodes is exhaustive with just TemplateText and TemplateExpression.
 */
sealed interface TemplateNode {
    val range: TextRange

    data class TemplateText(val text: String, override val range: TextRange) : TemplateNode {
        fun readText(): String = text
    }

    /**
     * Keeps lookups in list order; the default value is required and never null.
     */
    data class TemplateExpression(
        override val range: TextRange,
        val lookups: List<TemplateLookup>,
        val defaultValue: TemplateDefaultValue,
    ) : TemplateNode {
        fun readLookups(): List<TemplateLookup> = lookups
        fun readDefaultValue(): TemplateDefaultValue = defaultValue
    }
}
