/*
 * Helpers for the Arazzo layer that join and split value paths, pull entries out of maps, convert
 * loose Kotlin and Arazzo values into core Value objects, and compare scalar patterns. All the
 * path helpers rest on the private splitPath, which treats '/', '.' and a wildcard '[*]' as
 * segment boundaries.
 */
package io.ralraro.arazzo.internal.path

import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.QueryParameterArrayPattern
import io.ralraro.core.pattern.QueryParameterScalarPattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import kotlin.reflect.KClass
import kotlin.reflect.full.cast

/**
 * One leading and one trailing dot are stripped from each part and empty parts are dropped; an
 * index part is attached without a dot. For example, (".a.", "[0]") gives "a[0]" and ("a", "b")
 * gives "a.b". If both parts end up empty, reduce throws on the empty list.
 */
fun joinPaths(first: String, second: String): String = listOf(first, second)
    .map { path -> path.removePrefix(".").removeSuffix(".") }
    .filter(String::isNotEmpty)
    .reduce { base, extension ->
        if (extension.startsWith("[")) "$base$extension" else "$base.$extension"
    }

fun String.lastSegment(): String = splitPath().lastOrNull().orEmpty()

// A trailing "[0]" is named after the segment before it, suffixed with "FirstElement".
fun String.lastSegmentOrFirstElement(): String {
    val last = splitPath().lastOrNull().orEmpty()
    if (last != "[0]") return last
    // For example, "items/[0]" has last segment "[0]"; removing it leaves "items/", whose last
    // segment gives "itemsFirstElement". "items[0]" is a single segment and is returned unchanged.
    return removeSuffix(last).lastSegmentOrFirstElement().plus("FirstElement")
}

fun String.firstSegment(): String = splitPath().firstOrNull().orEmpty()

fun <T, U> Map<T, U>.extractEntry(key: T): Pair<U?, Map<T, U>> {
    // The check uses contains rather than a null test, so a key mapped to null is still removed
    // from the returned map; an absent key returns the same map.
    if (!contains(key)) return null to this
    return this[key] to minus(key)
}

fun <T : V, U, V> Map<U, V>.extractTypedEntry(key: U, type: KClass<T>): Pair<T?, Map<U, V>> {
    val (value, remaining) = extractEntry(key)
    if (value == null) return null to remaining
    // A null value, stored or absent, skips the type check; a non-null value of the wrong type
    // throws IllegalArgumentException.
    require(type.isInstance(value)) { "Value for key $key is not of type ${type.simpleName}" }
    return (type.cast(value) to remaining)
}

fun Any?.toValue2(): Value =
    when (this) {
        is Value -> this
        null -> NullValue
        is String -> parsedValue(this)
        is Number -> NumberValue(this)
        is Boolean -> BooleanValue(this)
        is Map<*, *> -> mapToJsonObject()
        is List<*> -> listToJsonArray()
        is ArazzoExpression -> StringValue(expression)
        is ArazzoValue -> toValue()
        is ExpressionOrValue -> toValue()
        else -> throw IllegalArgumentException("Cannot convert $this to a Value")
    }

fun Map<*, *>.mapToJsonObject(): JSONObjectValue =
    JSONObjectValue(this.entries.associate { (key, value) -> "$key" to value.toValue2() })

fun List<*>.listToJsonArray(): Value =
    JSONArrayValue(this.map { it.toValue2() })

inline fun <T> Iterable<T>.invokeAllToResults(transform: (T) -> Result): List<Result> = map {
    // Each element is transformed on its own, and an exception becomes a Failure with its cause
    // message, so the list has one result per input, in the same order.
    runCatching { transform(it) }.getOrElse { error -> Result.Failure(exceptionCauseMessage(error)) }
}

// Only scalar patterns are compared; anything else is accepted.
fun checkEncompasses(first: Pattern, second: Pattern, resolver: Resolver): Result {
    // If either side is not scalar after unwrapping, the check succeeds without comparing.
    val scalar1 = first.toScalarPattern() ?: return Result.Success()
    val scalar2 = second.toScalarPattern() ?: return Result.Success()

    return scalar1.encompasses(scalar2, resolver, resolver)
}

private fun Pattern.toScalarPattern(): Pattern? = when (this) {
    is QueryParameterScalarPattern -> pattern as? ScalarType
    is QueryParameterArrayPattern -> pattern.first() as? ScalarType
    else -> this as? ScalarType
}

private fun String.splitPath(): List<String> =
    replace("[*]", "|[*]|")
    .split("/", ".", "|")
    .filter(String::isNotEmpty)
