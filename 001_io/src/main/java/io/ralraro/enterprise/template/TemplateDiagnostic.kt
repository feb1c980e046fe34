/*
 * Pairs a diagnostic message with the text range it refers to.
 */
package io.ralraro.enterprise.template

data class TemplateDiagnostic(val message: String, val range: TextRange) {
    fun readMessage(): String = message
    fun readRange(): TextRange = range
}
