package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.conversions.OptionalBodyPattern
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.DictionaryPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.SubSchemaCompositePattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

fun Pattern.resolveExample(resolver: Resolver): Value {
    return when (this) {
        is NoBodyPattern -> EmptyString
        is OptionalBodyPattern -> {
            // NoBodyPattern alternatives are removed before recursing, so an optional body gives
            // its real content's example rather than an empty string.
            val filteredPattern = pattern.copy(pattern.pattern.filterNot { it is NoBodyPattern }).resolveExample(resolver)
            return filteredPattern
        }
        is DeferredPattern -> resolvedHop(this, resolver).resolveExample(resolver)
        is JSONObjectPattern, is DictionaryPattern -> JSONObjectValue(emptyMap())
        is ListPattern, is JSONArrayPattern -> JSONArrayValue(emptyList())
        is SubSchemaCompositePattern -> {
            val examples = pattern.map { subPattern -> subPattern.resolveExample(resolver) }
            // One shared example is used only when all sub-patterns agree; any disagreement, or no
            // sub-patterns, gives the placeholder string.
            if (examples.distinct().size == 1) examples.first() else StringValue("(anyvalue)")
        }
        else -> StringValue("(anyvalue)")
    }
}

/**
 * A null value returns the receiver unchanged, which keeps optional settings inside one call
 * chain.
 */
inline fun <T: ArazzoStep, SELF: PartialExample<T>, U: Any> SELF.applyIfPresent(value: U?, action: SELF.(U) -> SELF): SELF {
    return if (value != null) action(this, value) else this
}

/**
 * Each item's action receives the previous result, in list order; an empty list returns the
 * receiver.
 */
inline fun <T: ArazzoStep, SELF: PartialExample<T>, U: Any> SELF.applyEach(list: List<U>, action: SELF.(U) -> SELF): SELF = list.fold(this) { acc, item -> action(acc, item) }
