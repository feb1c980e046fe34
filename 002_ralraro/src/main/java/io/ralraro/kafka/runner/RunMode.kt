/*
 * Two run modes, TEST and MOCK, carrying no data or behaviour.
 */
package io.ralraro.kafka.runner

enum class RunMode {
    TEST,
    MOCK
}
