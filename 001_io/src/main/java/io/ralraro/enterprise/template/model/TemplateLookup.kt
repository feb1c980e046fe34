/*
 * Pairs a lookup name with the text range where it appears.
 */
package io.ralraro.enterprise.template.model

import io.ralraro.enterprise.template.TextRange

data class TemplateLookup(val name: String, val range: TextRange) {
    fun readName(): String = name
    fun readRange(): TextRange = range
}
