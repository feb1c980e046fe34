package io.ralraro.enterprise.template.model

import io.ralraro.enterprise.template.TextRange

/**
 * Holds the parts in the list order given, plus the document's own range.
 */
data class TemplateDocument(private val parts: List<TemplateNode>, private val range: TextRange) {
    fun readParts(): List<TemplateNode> = parts
    fun readRange(): TextRange = range
}
