/*
 * Declares five scope constants; their declaration order fixes each one's ordinal.
 */
package io.ralraro.linter.internal.api

enum class LintScope {
    C,
    R,
    S,
    V,
    Ralraro,
}
