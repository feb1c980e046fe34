/*
 * Five plain constants naming run modes, with no fields or behavior.
 */
package io.ralraro.studio.internal.core.studio.util

enum class RunMode {
    PROXY,
    TEST,
    MOCK,
    REPLAY,
    SUITE,
}
