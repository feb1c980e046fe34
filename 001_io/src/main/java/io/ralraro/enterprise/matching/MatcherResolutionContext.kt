/*
 * Bundles the value being resolved with its resolver, the example's data object, a breadcrumb path
 * and a resolution mode, and turns generation, data substitution and missing-data reporting into
 * ReturnValue results. Nested values get their own context through withPathSegment, so any failure
 * carries the location where it happened.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.matchers.MatcherResolutionMode
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.substitution.MissingDataException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class MatcherResolutionContext(
    val value: Value,
    val resolver: Resolver,
    val data: JSONObjectValue,
    val path: BreadCrumb = BreadCrumb.from(),
    val mode: MatcherResolutionMode = MatcherResolutionMode.RUNTIME,
) {
    /**
     * Keeps data and mode, and appends the segment to the breadcrumb.
     */
    fun withPathSegment(value: Value, segment: String, resolver: Resolver = this.resolver): MatcherResolutionContext {
        return copy(
            value = value,
            resolver = resolver,
            path = path + segment
        )
    }

    /**
     * Any throwable from generation becomes HasException instead of propagating.
     */
    fun generateValue(pattern: Pattern): ReturnValue<Value> = runCatching {
        resolver.generate(pattern)
    }.fold(onSuccess = ::HasValue, onFailure = ::HasException)

    fun substituteDataReferences(): ReturnValue<Value> {
        // Only string values can hold references, so other values pass through unchanged.
        val stringValue = value as? StringValue ?: return HasValue(value)
        val substitutedValue = stringValue.substituteData(data)
        return HasValue(StringValue(substitutedValue))
    }

    fun missingValueResult(value: Value, path: String): ReturnValue<Value> {
        val displayValue = (value as? StringValue)?.string ?: value.displayableValue()
        // A path of "data.user.id" is shown to the user as 'user.id'.
        val message = "The matcher could not resolve $displayValue. Define '${path.removePrefix("data.")}' under the example's 'data' object."

        // The reported location is this context's breadcrumb, not the data path argument.
        return when (mode) {
            MatcherResolutionMode.LOAD_TIME -> HasFailure(message, this.path)
            MatcherResolutionMode.RUNTIME -> HasException(
                exception = MissingDataException(message),
                breadCrumb = this.path
            )
        }
    }
}
