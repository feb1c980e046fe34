/*
 * Dispatches a value to the callback matching its scalar, object or array kind.
 */
package io.ralraro.arazzo.internal.merge

interface Folder<Base, Scalar: Base, Object: Base, Array: Base> {
    fun<R> fold(value: Base, onScalar: (Scalar) -> R, onObject: (Object) -> R, onArray: (Array) -> R, orElse: () -> R): R
}
