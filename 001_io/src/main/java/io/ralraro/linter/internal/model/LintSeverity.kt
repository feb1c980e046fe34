package io.ralraro.linter.internal.model

/**
 * The names are lowercase, so name() equals serializedName() for every constant except warn.
 */
enum class LintSeverity {
    error,

    warn,

    off;

    /** Serialized name of the severity; `warn` is written as `warning`. */
    fun serializedName(): String {
        return when (this) {
            error -> "error"
            warn -> "warning"
            off -> "off"
        }
    }
}
