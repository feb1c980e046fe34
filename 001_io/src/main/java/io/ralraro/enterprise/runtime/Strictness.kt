/*
 * Two strictness levels, each saying whether it is strict and its severity label: STRICT gives
 * ERROR and LENIENT gives WARNING.
 */
package io.ralraro.enterprise.runtime

enum class Strictness {
    STRICT {
        override fun isStrict(): Boolean = true
        override fun severityLabel(): String = "ERROR"
    },
    LENIENT {
        override fun isStrict(): Boolean = false
        override fun severityLabel(): String = "WARNING"
    };

    abstract fun isStrict(): Boolean
    abstract fun severityLabel(): String
}
