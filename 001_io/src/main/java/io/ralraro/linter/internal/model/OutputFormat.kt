/*
 * Names the three output formats: JSON, SARIF and HTML.
 */
package io.ralraro.linter.internal.model

enum class OutputFormat {
    json,
    sarif,
    html
}
