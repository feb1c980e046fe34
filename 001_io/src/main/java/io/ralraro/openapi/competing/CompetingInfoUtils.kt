/*
 * Provides extensions that turn a group's CompetingInfo list into report text: the strictest match
 * type, the header pair it selects, the values to show and each source's own values. When a key's
 * value is a "(name:type)" pattern token, the key's last segment is renamed to that name. Resolved
 * values reduce such a token to "(type)" before generating a sample.
 */
package io.ralraro.openapi.competing

import io.ralraro.core.Resolver
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.competing.ExampleMetadata.COMPATIBLE_TYPE
import io.ralraro.openapi.competing.ExampleMetadata.EQUAL_TYPE
import io.ralraro.openapi.competing.ExampleMetadata.EQUAL_VALUE

/**
 * Every other function here branches on this result.
 */
fun List<CompetingInfo>.matchTypeOf(): ExampleMetadata {
    return MatchTypes.strictest(this.map { it.matchType })
}

fun List<CompetingInfo>.resolvedValues(): List<Pair<String, Value>> {
    val matchType = this.matchTypeOf()
    // Under EQUAL_VALUE every entry maps to null, so the result is empty.
    return this.filter { it.matchType.isResolvable() }.mapNotNull {
        when (matchType) {
            EQUAL_VALUE -> null
            EQUAL_TYPE -> {
                // When the token passes isPatternMatch, key "a.b" with "(id:number)" becomes
                // "a.id" with "(number)", and a generated sample then replaces the value.
                val (sourcedKey, sourcedValue) = it.key toSourcedPair it.values.first()
                val (resolvedKey, resolvedValue) = sourcedKey toResolvedPair sourcedValue
                resolvedKey to StringValue(
                    Resolver().getPattern(resolvedValue.toStringLiteral()).generate(Resolver()).displayableValue()
                )
            }
            // first throws if no value has generality() of 0.
            COMPATIBLE_TYPE -> it.key to it.values.first { p -> p.generality() == 0 }
        }
    }.map { (key, value) -> key toSourcedPair value }
}

fun List<CompetingInfo>.commentHeaders(): Pair<String, String> {
    return when (this.matchTypeOf()) {
        EQUAL_VALUE -> Pair("Assuming an incoming request matching any of the following identical examples:", "")
        EQUAL_TYPE -> Pair("Assuming an incoming request with:",  "Which matches the request defined in the following identical examples:")
        COMPATIBLE_TYPE -> Pair("Assuming an incoming request with:",  "Which matches the request defined in the following overlapping examples:")
    }
}

fun List<CompetingInfo>.valuesFor(sourceName: String): List<Pair<String, Value>> {
    return this.filter { it.matchType.isResolvable() }.mapNotNull {
        // Values line up with sources by position, and entries left with the default empty sources
        // yield nothing.
        val index = it.sources.indexOf(sourceName)
        if (index != -1) it.key to it.values[index] else null
    }
        .map { (key, value) -> key toSourcedPair value}
}

// Replaces the last key segment with the name found in a "(name:type)" pattern token
private infix fun String.toSourcedPair(value: Value): Pair<String, Value> {
    val key = this
    val updatedKey = when {
        value isPatternMatch key -> {
            // For example, "(id:number)" gives "id", so key "body.userId" becomes "body.id".
            val updatedParam = value.toStringLiteral().substringBefore(":").substringAfter("(")
            val hierarchicalPaths = key.split(".").dropLast(1) + listOf(updatedParam)
            hierarchicalPaths.joinToString(".")
        }
        else -> key
    }

    return updatedKey to value
}

// Reduces a "(name:type)" pattern token to "(type)"
private infix fun String.toResolvedPair(value: Value): Pair<String, Value> {
    val key = this
    val updatedValue = if (value isPatternMatch key) {
        // For example, "(id:number)" becomes "(number)".
        val content = value.toStringLiteral().substringAfter(":").substringBefore(")")
        StringValue("($content)")
    } else value

    return key to updatedValue
}

/**
 * All three conditions must hold: the value is a pattern token, it contains a colon, and the key
 * starts with patternKeyPrefix().
 */
private infix fun Value.isPatternMatch(key: String): Boolean {
    return this.toStringValue().isPatternToken() &&
            toStringLiteral().contains(":") &&
            key.startsWith(patternKeyPrefix())
}
