// Stand-in for the missing shared library: io.ralraro.core.pattern.ContractException, attempt, toFailure
// (written from their callers).
package io.ralraro.core.pattern

import io.ralraro.core.Result
import io.ralraro.core.combineBreadCrumbs

/** A contract could not be read, matched or generated; carries the path where it happened. */
class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    val exceptionCause: Throwable? = null,
    val isCycle: Boolean = false,
    cause: Throwable? = exceptionCause,
) : Exception(errorMessage, cause ?: exceptionCause) {
    fun failure(): Result.Failure {
        val causeMessage = exceptionCause?.takeIf { it !is ContractException }?.let { it.message ?: it.javaClass.simpleName }
        val nested = (exceptionCause as? ContractException)?.failure()
        return Result.Failure(
            message = listOfNotNull(errorMessage.takeIf { it.isNotBlank() }, causeMessage).joinToString(": "),
            cause = nested,
            breadCrumb = breadCrumb,
        )
    }

    fun report(): String = failure().reportString()

    override val message: String get() = errorMessage
}

/** Runs fn; a ContractException (or any exception) thrown inside gets breadCrumb added to its path. */
fun <T> attempt(errorMessage: String = "", breadCrumb: String = "", f: () -> T): T {
    try {
        return f()
    } catch (e: ContractException) {
        throw ContractException(
            errorMessage = e.errorMessage,
            breadCrumb = combineBreadCrumbs(breadCrumb, e.breadCrumb),
            exceptionCause = e.exceptionCause,
            isCycle = e.isCycle,
        )
    } catch (e: Throwable) {
        if (e is Error) throw e
        throw ContractException(
            errorMessage = errorMessage.ifBlank { e.message ?: e.javaClass.simpleName },
            breadCrumb = breadCrumb,
            exceptionCause = e,
        )
    }
}

@JvmName("toFailureOf")
fun Throwable.toFailure(): Result.Failure = toFailure(this)

fun toFailure(throwable: Throwable): Result.Failure = when (throwable) {
    is ContractException -> throwable.failure()
    else -> Result.Failure(throwable.message ?: throwable.javaClass.simpleName)
}
