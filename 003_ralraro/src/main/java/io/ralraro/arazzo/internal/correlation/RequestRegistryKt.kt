/*
 * Conditional helpers let a fluent registry chain skip a step, returning the receiver unchanged
 * when the condition fails.
 */
package io.ralraro.arazzo.internal.correlation

/**
 * A null value skips the action entirely.
 */
internal fun <T> RequestRegistry.applyIfNotNull(value: T?, action: RequestRegistry.(T) -> RequestRegistry): RequestRegistry = value?.let { this.action(it) } ?: this

/**
 * When value is false, takeIf yields null, so the elvis falls back to this.
 */
internal fun RequestRegistry.applyIf(value: Boolean, action: RequestRegistry.() -> RequestRegistry): RequestRegistry = this.takeIf { value }?.action() ?: this
