/*
 * Names where a lint run's configuration came from, each with a text label.
 */
package io.ralraro.linter.internal.run

enum class ConfigOrigin(val label: String) {
    LOCAL("local"),
    CENTRAL_REPOSITORY("central-repository")
}
