/*
 * Rule kinds, whose value strings appear in rule-type usage tags.
 */
package io.ralraro.linter.internal.licensing

enum class RuleCategory(val value: String) {
    CONFIGURABLE("configurable"),
    BUILT_IN("built-in");
}
