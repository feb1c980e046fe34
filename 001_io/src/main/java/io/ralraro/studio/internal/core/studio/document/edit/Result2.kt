package io.ralraro.studio.internal.core.studio.document.edit

sealed interface Result2<out T> {
    data class Success<T>(val value: T) : Result2<T>
    data class Failure(val error: MutationError) : Result2<Nothing>

    companion object factory {
        /**
         * Builds a Failure typed as any Result2<T>, so callers need no cast.
         */
        fun <T> failure(code: ErrorCode, message: String): Result2<T> = Failure(
            MutationError(code = code, message = message)
        )
    }
}
