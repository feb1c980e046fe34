/*
 * Holds a template's nodes as an ordered list plus the document's own text range.
 */
package io.ralraro.enterprise.template.model

import io.ralraro.enterprise.template.TextRange

data class TemplateDocument(val parts: List<TemplateNode>, val range: TextRange) {
    fun readParts(): List<TemplateNode> = parts
    fun readRange(): TextRange = range
}
