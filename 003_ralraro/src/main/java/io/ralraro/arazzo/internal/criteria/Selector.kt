/*
 * A sealed selector turns a value into a predicate, transforms or normalizes it, and yields its
 * inverse.
 */
package io.ralraro.arazzo.internal.criteria

internal sealed interface Selector<out T: Any> {
    val label: String

    fun toPredicate(value: @UnsafeVariance T): (Any?) -> Boolean

    fun transform(value: @UnsafeVariance T): T

    fun normalize(value: @UnsafeVariance T): T = value

    fun inverse(): Selector<T>
}
