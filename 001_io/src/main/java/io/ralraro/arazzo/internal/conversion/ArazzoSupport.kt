/*
 * Helpers for dotted path strings, converting plain Kotlin data into core Values, checking scalar
 * pattern compatibility and collecting per-item Results. The path functions trim stray dots, and a
 * bracketed suffix attaches without a dot. ArazzoSupport repeats several top-level functions as
 * members of one object.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.pattern.toFailure
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlin.reflect.KClass
import kotlin.reflect.full.cast

// Appends path to base, dropping a leading copy of base from path when it is already there
fun appendPath(base: String, path: String): String {
    val baseSegments = base.trim('.')
    val suffixSegments = path.trim('.')

    return when {
        baseSegments.isEmpty() -> suffixSegments
        else -> {
            // With base "a.b": path "a.b.c" leaves ".c" and gives "a.b.c", and "a.b[0]" leaves
            // "[0]" and gives "a.b[0]". "a.bc" leaves "c", which is not at a segment boundary, so
            // the whole path is kept and the result is "a.b.a.bc".
            val remainder = suffixSegments.removePrefix(baseSegments)
            // An empty remainder comes from a path equal to base or from an empty path. It makes
            // the takeIf fail, so base alone is returned.
            val normalizedSuffix = when {
                remainder.isEmpty() || remainder.startsWith('[') -> remainder
                remainder.startsWith('.') -> remainder.drop(1)
                else -> suffixSegments
            }.takeIf { it.isNotEmpty() } ?: return baseSegments

            val separator = when {
                normalizedSuffix.startsWith('[') -> ""
                else -> "."
            }

            "$baseSegments$separator$normalizedSuffix"
        }
    }
}

/**
 * Concatenates without appendPath's duplicate check. If either side is empty after trimming, the
 * other side is returned. A suffix starting with '[' joins with no dot, so "a" and "[1]" give
 * "a[1]".
 */
fun joinPaths(base: String, path: String): String {
    val baseSegments = base.trim('.')
    val suffixSegments = path.trim('.')

    return when {
        baseSegments.isEmpty() -> suffixSegments
        suffixSegments.isEmpty() -> baseSegments
        else -> {
            val separator = when {
                suffixSegments.startsWith('[') -> ""
                else -> "."
            }
            "$baseSegments$separator$suffixSegments"
        }
    }
}

fun String.lastSegment(): String = splitPathSegments().lastOrNull().orEmpty()

/**
 * Prefers the last key parsed by PointerSegment.parseSegments. A parse failure is swallowed and
 * falls back to splitting the string. A final segment of exactly "[0]" is stripped, and the rest
 * is resolved again with "FirstElement" appended.
 */
fun String.lastSegmentOrFirstElement(): String {
    val leaf = runCatching {
        PointerSegment.parseSegments(this).lastOrNull()
    }.getOrNull()
    if (leaf is PointerSegment.KeySegment) return leaf.key

    return splitPathSegments().lastOrNull().orEmpty().let { segment ->
        if (segment == "[0]") this.removeSuffix(segment).lastSegmentOrFirstElement() + "FirstElement"
        else segment
    }
}

fun String.firstSegment(): String = splitPathSegments().firstOrNull().orEmpty()

/**
 * "[*]" is wrapped in '|' so it becomes its own segment: "a[*].b" splits into "a", "[*]" and "b".
 * Other brackets stay attached to their name, and empty pieces from doubled separators are
 * dropped.
 */
private fun String.splitPathSegments(): List<String> = this
    .replace("[*]", "|[*]|")
    .split("/", ".", "|")
    .filter(String::isNotEmpty)

/**
 * A missing key gives null and the receiver unchanged. A key mapped to null also gives null, but
 * the returned map has that key removed.
 */
fun <T, U> Map<T, U>.extractEntry(key: T): Pair<U?, Map<T, U>> {
    if (!this.containsKey(key)) return Pair(null, this)
    return Pair(this[key], this - key)
}

fun <T : V, U, V : Any> Map<U, V>.extractEntryOfType(key: U, type: KClass<T>): Pair<T?, Map<U, V>> =
    this.extractEntry(key).let { (value, remainingMap) ->
        when {
            value == null -> null to remainingMap
            type.isInstance(value) -> type.cast(value) to remainingMap
            else -> throw IllegalArgumentException("Value for key $key is not of type ${type.simpleName}")
        }
    }

/**
 * Values pass through unchanged. Maps and lists are converted element by element through this same
 * function, and map keys become strings via toString.
 */
fun Any?.toValue(): Value = when (this) {
    is Value -> this
    null -> NullValue
    is String -> parsedValue(this)
    is Number -> NumberValue(this)
    is Boolean -> BooleanValue(this)
    is Map<*, *> -> this.toJsonObject()
    is List<*> -> this.toJsonArray()
    is ArazzoExpression -> StringValue(this.expression)
    is ArazzoValue -> this.toValue()
    is ArazzoResolvableValue -> this.asArazzoValue().toValue()
    else -> throw IllegalArgumentException("Cannot convert $this to a Value")
}

fun Map<*, *>.toJsonObject(): JSONObjectValue = JSONObjectValue(this.entries.associate { (key, value) -> key.toString() to value.toValue() })

fun List<*>.toJsonArray(): Value = JSONArrayValue(list = this.map { it.toValue() })

/**
 * Only scalars are compared. If either side is not a ScalarType after a query parameter wrapper is
 * unwrapped, the check passes. Otherwise pattern must encompass otherPattern, with the same
 * resolver used for both sides.
 */
fun checkCompatibility(pattern: Pattern, otherPattern: Pattern, resolver: Resolver): Result {
    val scalarPattern = pattern.unwrapScalar() ?: return Result.Success()
    val otherScalarPattern = otherPattern.unwrapScalar() ?: return Result.Success()
    return scalarPattern.encompasses(otherScalarPattern, resolver, resolver)
}

private fun Pattern.unwrapScalar(): Pattern? = when (this) {
    is QueryParameterScalarPattern -> this.pattern as? ScalarType
    is QueryParameterArrayPattern -> this.pattern.first() as? ScalarType
    else -> this as? ScalarType
}

/**
 * Produces one Result per item, in order. An exception from apply becomes a failure Result that
 * still passes through keep, so one bad item does not stop the rest.
 */
fun <T> Iterable<T>.mapResults(
    keep: (T, Result) -> Result = { _, result -> result },
    apply: (T) -> Result
): List<Result> {
    return map { item ->
        try {
            keep(item, apply(item))
        } catch (throwable: Throwable) {
            keep(item, throwable.toFailure())
        }
    }
}

fun <T> Iterable<T>.flatMapResults(
    keep: (T, Result) -> Result = { _, result -> result },
    apply: (T) -> List<Result>
): List<Result> {
    return flatMap { item ->
        try {
            apply(item).map { keep(item, it) }
        } catch (throwable: Throwable) {
            listOf(keep(item, throwable.toFailure()))
        }
    }
}

fun Any?.toValue2(): Value = toValue()

object ArazzoSupport {
    // The call is fully qualified because, inside the object, the unqualified name would resolve
    // to this member and recurse.
    fun appendPath(base: String, path: String): String = io.ralraro.arazzo.internal.conversion.appendPath(base, path)

    fun lastSegment(path: String): String = path.lastSegment()

    fun lastSegmentOrFirstElement(path: String): String = path.lastSegmentOrFirstElement()

    fun checkCompatibility(pattern: Pattern, otherPattern: Pattern, resolver: Resolver): Result =
        io.ralraro.arazzo.internal.conversion.checkCompatibility(pattern, otherPattern, resolver)

    fun toValue(value: Any?): Value = value.toValue()
}
