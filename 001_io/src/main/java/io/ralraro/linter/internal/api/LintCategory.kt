/*
 * Names the rule categories; toString renders each constant in lowercase, so SCHEMA prints as
 * schema.
 */
package io.ralraro.linter.internal.api

enum class LintCategory {
    METADATA,
    PARAMETERS,
    OPERATIONS,
    SECURITY,
    SCHEMA,
    EXAMPLES,
    ;

    override fun toString(): String = name.lowercase()
}
