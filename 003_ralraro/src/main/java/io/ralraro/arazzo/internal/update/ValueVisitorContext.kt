/*
 * Immutable holder for a visit's payload. withPath returns a copy and leaves the original
 * unchanged.
 */
package io.ralraro.arazzo.internal.update

data class ValueVisitorContext<U>(val data: U) {
    fun withPath(path: U): ValueVisitorContext<U> = copy(data = path)
}
