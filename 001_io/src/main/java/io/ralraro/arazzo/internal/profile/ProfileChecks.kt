/*
 * Turns a null profile value into a MissingProfileValueException that names the field.
 */
package io.ralraro.arazzo.internal.profile

internal fun <T : Any> T?.requireProfileValue(name: String): T =
    this ?: throw MissingProfileValueException(name)

/**
 * Both functions compile to the same static JVM signature, so one needs another JVM name.
 */
@JvmName("requireProfileValueOf")
internal fun <T : Any> requireProfileValue(value: T?, name: String): T = value.requireProfileValue(name)
