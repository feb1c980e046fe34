/*
 * Classifies a value as scalar, object, array or other, then invokes the matching callback.
 */
package io.ralraro.arazzo.internal.merge

interface KindMatcher<Base, Scalar: Base, Object: Base, Array: Base> {
    fun <R> match(
        base: Base,
        onScalar: (Scalar) -> R,
        onObject: (Object) -> R,
        onArray: (Array) -> R,
        onOther: () -> R
    ) : R
}
