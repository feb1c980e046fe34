/*
 * Holds either a value or diagnostics; Failure is typed with Nothing, so with out T one Failure
 * fits any TemplateResult<T>.
 */
package io.ralraro.enterprise.template

sealed interface TemplateResult<out T> {
    data class Success<T>(val value: T) : TemplateResult<T> {
        fun readValue(): T = value
    }

    data class Failure(val diagnostics: List<TemplateDiagnostic>) : TemplateResult<Nothing> {
        fun readDiagnostics(): List<TemplateDiagnostic> = diagnostics
    }
}
