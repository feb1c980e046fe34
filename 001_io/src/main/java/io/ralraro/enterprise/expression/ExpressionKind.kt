/*
 * Names the kinds of special string expressions the scanner reports, each carrying the failure
 * message attached when one is found.
 */
package io.ralraro.enterprise.expression

enum class ExpressionKind(val message: String) {
    MATCHER("Matcher expressions can only be used in external examples."),
    PATTERN_TOKEN("Pattern tokens can only be used in external examples."),
    SUBSTITUTION("Substitution expressions can only be used in external examples."),
    TEMPLATE_VALUE("Template value expressions can only be used in external examples."),
}
