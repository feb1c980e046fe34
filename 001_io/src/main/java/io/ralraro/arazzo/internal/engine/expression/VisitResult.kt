/*
 * Wraps a single visit result value and stores nothing else.
 */
package io.ralraro.arazzo.internal.engine.expression

internal data class VisitResult<T>(val value: T)
