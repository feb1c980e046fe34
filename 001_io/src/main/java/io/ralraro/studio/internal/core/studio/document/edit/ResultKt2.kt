package io.ralraro.studio.internal.core.studio.document.edit

import io.ralraro.core.pattern.ContractException

inline fun <T, R> Result2<T>.map(transform: (T) -> R): Result2<R> =
    when (this) {
        is Result2.Success -> Result2.Success(transform(value))
        is Result2.Failure -> this
    }

inline fun <T, R> Result2<T>.flatMap(transform: (T) -> Result2<R>): Result2<R> =
    when (this) {
        is Result2.Success -> transform(value)
        is Result2.Failure -> this
    }

inline fun <T> Result2<T>.unwrapOrThrow(onFailure: (Result2<T>) -> Nothing): T =
    when (this) {
        is Result2.Success -> value
        is Result2.Failure -> onFailure(this)
    }

/**
 * A Failure becomes a ContractException carrying only the message; the error code is lost.
 */
fun <T> Result2<T>.getOrThrow(): T = when(this) {
    is Result2.Success -> value
    is Result2.Failure -> throw ContractException(error.message)
}

/**
 * Returns the first Failure and stops there, so later results are never read. An empty input gives
 * Success with an empty list.
 */
fun <T> Iterable<Result2<T>>.combine(): Result2<List<T>> {
    val values = mutableListOf<T>()
    for (result in this) {
        when (result) {
            is Result2.Success -> values.add(result.value)
            is Result2.Failure -> return result
        }
    }
    return Result2.Success(values)
}

/**
 * Runs [onSuccess] with the value or [onFailure] with the failure; both are inlined, so either may
 * return from the calling function.
 */
inline fun <T, R> Result2<T>.then(onSuccess: (T) -> R, onFailure: (Result2.Failure) -> R): R =
    when (this) {
        is Result2.Success -> onSuccess(value)
        is Result2.Failure -> onFailure(this)
    }

/** The value of a Success, or null for a Failure. */
val <T> Result2<T>.ok: T?
    get() = (this as? Result2.Success)?.value

/** This failure as a result of any type; only to be called on a Failure. */
fun <R> Result2<*>.fail(): Result2<R> = this as Result2.Failure
