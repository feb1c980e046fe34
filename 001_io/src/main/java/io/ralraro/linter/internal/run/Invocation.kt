package io.ralraro.linter.internal.run

/**
 * How the lint run was started; label is its hyphenated text form.
 */
enum class Invocation(val label: String) {
    CLI("cli"),
    LINT_SERVER("lint-server"),
}
