package io.ralraro.async

/**
 * What the async code is doing right now; its tag prefixes every console line it prints.
 */
enum class ExecutionMode {
    TEST,
    MOCK,
    VALIDATE,
    NONE;

    fun tag(): String = if (this == NONE) "[ralraro]" else "[ralraro-${name.lowercase()}]"
}
