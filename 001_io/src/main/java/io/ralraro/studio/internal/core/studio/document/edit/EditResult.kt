package io.ralraro.studio.internal.core.studio.document.edit

sealed interface EditResult<out T> {
    data class Success<T>(val value: T) : EditResult<T>
    data class Failure(val error: MutationError) : EditResult<Nothing>

    companion object factory {
        /**
         * Builds a Failure typed as any EditResult<T>, so callers need no cast.
         */
        fun <T> failure(code: ErrorCode, message: String): EditResult<T> = Failure(
            MutationError(code = code, message = message)
        )
    }
}
