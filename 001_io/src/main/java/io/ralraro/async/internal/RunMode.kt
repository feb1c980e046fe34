/*
 * The three modes a run can take: mock, test or examples.
 */
package io.ralraro.async.internal

enum class RunMode {
    MOCK,
    TEST,
    EXAMPLES,
}
