/*
 * Orders five strictness constants, with ordinals from STARTER at zero to COMPLETE at four.
 */
package io.ralraro.linter.internal.api

enum class Strictness {
    STARTER,
    LENIENT,
    RECOMMENDED,
    STRICT,
    COMPLETE,
}
