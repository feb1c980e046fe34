/*
 * Holds a default value's raw string together with the text range it covers.
 */
package io.ralraro.enterprise.template.model

import io.ralraro.enterprise.template.TextRange

data class TemplateDefaultValue(val raw: String, val range: TextRange) {
    fun readRaw(): String = raw
    fun readRange(): TextRange = range
}
