/*
 * Gives a placeholder value for each kind of pattern, plus two folds. The folds pass a
 * PartialExampleData through a list of updates or an optional one, and they keep the concrete SELF
 * type, so chaining stays on the caller's type.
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

internal fun Pattern.exampleValueOf(resolver: Resolver): Value {
    // A deferred pattern is resolved one hop and checked again recursively. Objects and
    // dictionaries give an empty object, and sequences give an empty array. Anything else gives a
    // "(anyvalue)" string.
    return when {
        this is NoBodyPattern -> emptyString
        this is DeferredPattern -> resolvedHop(this, resolver).exampleValueOf(resolver)
        this is JSONObjectPattern || this is DictionaryPattern -> JSONObjectValue(emptyMap())
        this is SequenceType -> JSONArrayValue(emptyList())
        else -> StringValue("(anyvalue)")
    }
}

internal inline fun<T: ArazzoStep, SELF: PartialExampleData<T>, U> SELF.foldList(list: List<U>, operation: (SELF, U) -> SELF): SELF {
    // Operations are applied in list order, and an empty list returns the receiver unchanged.
    var result = this

    list.forEach {
        result = operation(result, it)
    }

    return result
}

internal inline fun<T: ArazzoStep, SELF: PartialExampleData<T>, U> SELF.foldNullable(value: U?, operation: (SELF, U) -> SELF): SELF {
    // A null value skips the operation and returns the receiver as it is.
    return value?.let { operation(this, it) } ?: this
}
