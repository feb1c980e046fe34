/*
 * Severity of a validation result: partial matches map to WARNING, all others to ERROR.
 */
package io.ralraro.openapi.exampleresults

enum class ValidationSeverity {
    ERROR,
    WARNING
}
