/*
 * Helpers for partial examples: a starting value for each pattern kind, and two folds that keep
 * the example's concrete type SELF across a chain of edits.
 */
package io.ralraro.arazzo.internal.example

import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.SequenceType
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString

/**
 * A deferred pattern is resolved one hop and passed back in, repeating until a concrete pattern is
 * reached. Objects and dictionaries give {}, sequences give [], and anything else gives a
 * placeholder string.
 */
internal fun defaultValueFor(pattern: Pattern, resolver: Resolver): Value = when {
    pattern is NoBodyPattern -> emptyString
    pattern is DeferredPattern -> defaultValueFor(pattern.resolvedHop(resolver), resolver)
    pattern is JSONObjectPattern || pattern is DictionaryPattern -> JSONObjectValue(emptyMap())
    pattern is SequenceType -> JSONArrayValue(emptyList())
    else -> StringValue("(anyvalue)")
}

/**
 * Applies f once per element, in list order; an empty list returns this unchanged.
 */
internal inline fun <T : ArazzoStep, SELF : PartialExampleData<T>, U> SELF.foldAll(
    list: List<U>,
    f: (SELF, U) -> SELF
): SELF = list.fold(this, f)

/**
 * A null value skips f and returns this unchanged.
 */
internal inline fun <T : ArazzoStep, SELF : PartialExampleData<T>, U> SELF.applyIfPresent(
    value: U?,
    f: (SELF, U) -> SELF
): SELF = value?.let { f(this, it) } ?: this
