package io.ralraro.studio.internal.core.studio.document.edit

import io.ralraro.core.pattern.ContractException

inline fun <T, R> EditResult<T>.map(transform: (T) -> R): EditResult<R> =
    when (this) {
        is EditResult.Success -> EditResult.Success(transform(value))
        is EditResult.Failure -> this
    }

inline fun <T, R> EditResult<T>.flatMap(transform: (T) -> EditResult<R>): EditResult<R> =
    when (this) {
        is EditResult.Success -> transform(value)
        is EditResult.Failure -> this
    }

inline fun <T> EditResult<T>.unwrapOrThrow(onFailure: (EditResult<T>) -> Nothing): T =
    when (this) {
        is EditResult.Success -> value
        is EditResult.Failure -> onFailure(this)
    }

/**
 * A Failure becomes a ContractException carrying only the message; the error code is lost.
 */
fun <T> EditResult<T>.getOrThrow(): T = when(this) {
    is EditResult.Success -> value
    is EditResult.Failure -> throw ContractException(error.message)
}

/**
 * Returns the first Failure and stops there, so later results are never read. An empty input gives
 * Success with an empty list.
 */
fun <T> Iterable<EditResult<T>>.combine(): EditResult<List<T>> {
    val values = mutableListOf<T>()
    for (result in this) {
        when (result) {
            is EditResult.Success -> values.add(result.value)
            is EditResult.Failure -> return result
        }
    }
    return EditResult.Success(values)
}

/**
 * Runs [onSuccess] with the value or [onFailure] with the failure; both are inlined, so either may
 * return from the calling function.
 */
inline fun <T, R> EditResult<T>.then(onSuccess: (T) -> R, onFailure: (EditResult.Failure) -> R): R =
    when (this) {
        is EditResult.Success -> onSuccess(value)
        is EditResult.Failure -> onFailure(this)
    }

/** The value of a Success, or null for a Failure. */
val <T> EditResult<T>.ok: T?
    get() = (this as? EditResult.Success)?.value

/** This failure as a result of any type; only to be called on a Failure. */
fun <R> EditResult<*>.fail(): EditResult<R> = this as EditResult.Failure
