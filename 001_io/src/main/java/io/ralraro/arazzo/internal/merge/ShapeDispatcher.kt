/*
 * Lets Merger classify values as scalar, object or array without knowing their concrete types.
 */
package io.ralraro.arazzo.internal.merge

interface ShapeDispatcher<Base, Scalar: Base, Obj: Base, Arr: Base> {
    fun <R> dispatch(
        value: Base,
        onScalar: (Scalar) -> R,
        onObject: (Obj) -> R,
        onArray: (Arr) -> R,
        orElse: () -> R
    ): R
}
