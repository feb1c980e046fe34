/*
 * The two outcomes a null test can target: the value is absent or present.
 */
package io.ralraro.arazzo.internal.condition

enum class NullCheck {
    NULL,
    NOT_NULL
}
