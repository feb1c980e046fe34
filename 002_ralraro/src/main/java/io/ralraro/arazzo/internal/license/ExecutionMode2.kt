/*
 * Lists four execution modes: test, mock, example and extrapolate.
 */
package io.ralraro.arazzo.internal.license

enum class ExecutionMode2 {
    TEST,
    MOCK,
    EXAMPLE,
    EXTRAPOLATE
}
