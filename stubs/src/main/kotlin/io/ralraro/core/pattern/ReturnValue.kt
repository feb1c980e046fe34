// Stand-in for the missing shared library: io.ralraro.core.pattern.ReturnValue, HasValue, HasFailure,
// HasException, ReturnFailure, ValueDetails, unwrapOrContractException, listFold, singleLineDescription
// (written from their callers).
package io.ralraro.core.pattern

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Result
import io.ralraro.core.combineBreadCrumbs

/** A value, or the failure or exception that stopped it from being made. */
sealed interface ReturnValue<T> {
    /** The value; throws when there is none. */
    val value: T

    fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U): U

    fun <U> ifValue(fn: (T) -> U): ReturnValue<U>

    fun <U> ifHasValue(fn: (HasValue<T>) -> ReturnValue<U>): ReturnValue<U>

    fun <U> withDefault(default: U, fn: (T) -> U): U

    fun breadCrumb(breadCrumb: String): ReturnValue<T>

    fun addDetails(message: String, breadCrumb: String): ReturnValue<T>
}

interface ReturnFailure {
    val breadCrumb: String?
    fun <U> cast(): ReturnValue<U>
    fun toFailure(): Result.Failure
    fun breadCrumb(breadCrumb: String): ReturnFailure
}

/** Messages (and the path they belong to) that explain how a value was made. */
data class ValueDetails(val messages: List<String> = emptyList(), val breadCrumbData: List<String> = emptyList()) {
    fun addDetails(message: String, breadCrumb: String): ValueDetails =
        ValueDetails(messages + listOfNotNull(message.takeIf { it.isNotBlank() }), listOfNotNull(breadCrumb.takeIf { it.isNotBlank() }) + breadCrumbData)

    fun comments(): String? = messages.takeIf { it.isNotEmpty() }?.joinToString("; ")?.let { msg ->
        if (breadCrumbData.isEmpty()) msg else "${breadCrumbData.joinToString(".")}: $msg"
    }
}

fun List<ValueDetails>.singleLineDescription(): String = mapNotNull { it.comments() }.joinToString(", ")

data class HasValue<T>(override val value: T, val valueDetails: List<ValueDetails> = emptyList()) : ReturnValue<T> {
    constructor(value: T, message: String) : this(value, listOf(ValueDetails(listOf(message))))

    val message: String? get() = valueDetails.singleLineDescription().ifBlank { null }

    override fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U): U =
        hasValue(value, message)

    override fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = try {
        HasValue(fn(value), valueDetails)
    } catch (t: Throwable) {
        if (t is Error) throw t
        HasException(t)
    }

    override fun <U> ifHasValue(fn: (HasValue<T>) -> ReturnValue<U>): ReturnValue<U> = try {
        fn(this)
    } catch (t: Throwable) {
        if (t is Error) throw t
        HasException(t)
    }

    override fun <U> withDefault(default: U, fn: (T) -> U): U = fn(value)

    override fun breadCrumb(breadCrumb: String): ReturnValue<T> =
        HasValue(value, valueDetails.map { it.copy(breadCrumbData = listOf(breadCrumb) + it.breadCrumbData) })

    override fun addDetails(message: String, breadCrumb: String): ReturnValue<T> =
        HasValue(value, valueDetails.ifEmpty { listOf(ValueDetails()) }.let { details -> listOf(details.first().addDetails(message, breadCrumb)) + details.drop(1) })
}

data class HasFailure<T>(val failure: Result.Failure, val message: String? = null) : ReturnValue<T>, ReturnFailure {
    constructor(message: String, breadCrumb: String = "") : this(Result.Failure(message, breadCrumb = breadCrumb), message)

    constructor(message: String, breadCrumb: BreadCrumb) : this(message, breadCrumb.value)

    override val value: T get() = throw ContractException(failure.reportString())

    override val breadCrumb: String get() = failure.breadCrumb

    override fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U): U = orFailure(this)
    override fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = cast()
    override fun <U> ifHasValue(fn: (HasValue<T>) -> ReturnValue<U>): ReturnValue<U> = cast()
    override fun <U> withDefault(default: U, fn: (T) -> U): U = default
    override fun breadCrumb(breadCrumb: String): HasFailure<T> = HasFailure(failure.breadCrumb(breadCrumb), message)
    override fun addDetails(message: String, breadCrumb: String): ReturnValue<T> =
        HasFailure(Result.Failure(message, cause = failure, breadCrumb = breadCrumb), this.message)

    override fun <U> cast(): ReturnValue<U> = HasFailure(failure, message)
    override fun toFailure(): Result.Failure = failure
    fun reportString(): String = failure.reportString()
}

data class HasException<T>(val exception: Throwable, val message: String? = null, override val breadCrumb: String? = null) : ReturnValue<T>, ReturnFailure {
    constructor(exception: Throwable, message: String? = null, breadCrumb: BreadCrumb) : this(exception, message, breadCrumb.value)

    override val value: T get() = throw exception

    override fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U): U = orException(this)
    override fun <U> ifValue(fn: (T) -> U): ReturnValue<U> = cast()
    override fun <U> ifHasValue(fn: (HasValue<T>) -> ReturnValue<U>): ReturnValue<U> = cast()
    override fun <U> withDefault(default: U, fn: (T) -> U): U = default
    override fun breadCrumb(breadCrumb: String): HasException<T> =
        HasException(exception, message, combineBreadCrumbs(breadCrumb, this.breadCrumb ?: ""))
    override fun addDetails(message: String, breadCrumb: String): ReturnValue<T> =
        HasException(exception, message, combineBreadCrumbs(breadCrumb, this.breadCrumb ?: ""))

    override fun <U> cast(): ReturnValue<U> = HasException(exception, message, breadCrumb)

    override fun toFailure(): Result.Failure {
        val failure = exception.toFailure()
        val withMessage = if (message.isNullOrBlank()) failure else Result.Failure(message, cause = failure)
        return breadCrumb?.takeIf { it.isNotBlank() }?.let { withMessage.breadCrumb(it) } ?: withMessage
    }

    fun toHasFailure(): HasFailure<T> = HasFailure(toFailure(), message)
}

/** The value, or a ContractException carrying the failure's report. */
@JvmName("unwrapOrContractExceptionOf")
fun <T> ReturnValue<T>.unwrapOrContractException(): T = when (this) {
    is HasValue -> value
    is HasFailure -> throw ContractException(failure.reportString())
    is HasException -> throw (exception as? ContractException)?.let { e ->
        if (breadCrumb.isNullOrBlank()) e else ContractException(e.errorMessage, combineBreadCrumbs(breadCrumb, e.breadCrumb), e.exceptionCause)
    } ?: ContractException(toFailure().reportString(), exceptionCause = exception)
}

fun <T> unwrapOrContractException(returnValue: ReturnValue<T>): T = returnValue.unwrapOrContractException()

/** All values, or the first failure. */
@JvmName("listFoldOf")
fun <T> List<ReturnValue<T>>.listFold(): ReturnValue<List<T>> {
    val values = mutableListOf<T>()
    for (item in this) {
        when (item) {
            is HasValue -> values.add(item.value)
            is HasFailure -> return item.cast()
            is HasException -> return item.cast()
        }
    }
    return HasValue(values)
}

fun <T> listFold(results: List<ReturnValue<T>>): ReturnValue<List<T>> = results.listFold()

fun <T> ReturnValue<T>.breadCrumb(breadCrumb: BreadCrumb): ReturnValue<T> = breadCrumb(breadCrumb.value)
