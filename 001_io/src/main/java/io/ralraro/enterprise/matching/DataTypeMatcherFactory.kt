/*
 * Builds DataTypeMatcher instances from configuration values under the "pattern" label. A string
 * value is first tried as a map: if that map has a "dataType" key, resolveMap reads the type and
 * an optional 'partial' mode. Otherwise the whole string is parsed as a type name with the default
 * mode. Types are looked up through the resolver after withPatternDelimiters is applied. Failures
 * come back as ReturnValue results instead of being thrown.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.withPatternDelimiters
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

private const val DATA_TYPE_KEY = "dataType"
private const val PARTIAL_KEY = "partial"

class DataTypeMatcherFactory : MatcherFunction {
    override val label: String = "pattern"

    override fun resolveValue(
        label: BreadCrumb,
        value: Value,
        context: MatcherContext
    ): ReturnValue<DataTypeMatcher> {
        return when {
            // Only strings are accepted; any other Value fails with the label's breadcrumb.
            value is StringValue -> {
                val map = value.toMap()
                // If toMap gives null or an empty map, or the map lacks "dataType", the string is
                // taken as a plain type name.
                if (map != null && map.isNotEmpty() && hasMatchingKeys(label, map)) {
                    resolveMap(label, map, context)
                } else {
                    // For example, a plain type name string goes through parsePattern and gives a
                    // matcher at this label with mode left at FULL.
                    when (val parsed = parsePattern(value.nativeValue, context.resolver)) {
                        is HasValue -> HasValue(
                            DataTypeMatcher(
                                path = label,
                                pattern = parsed.value,
                            )
                        )
                        is HasFailure, is HasException -> (parsed as ReturnFailure).breadCrumb(label.value).cast()
                    }
                }
            }
            else -> HasFailure(
                "Invalid 'dataType', expected String got ${value.displayableValue()}",
                label.value
            )
        }
    }

    override fun hasMatchingKeys(label: BreadCrumb, map: Map<String, Value>): Boolean {
        return DATA_TYPE_KEY in map
    }

    override fun resolveMap(
        keyName: BreadCrumb,
        map: Map<String, Value>,
        context: MatcherContext
    ): ReturnValue<DataTypeMatcher> {
        // The key is checked again because resolveMap is a public override and can be called
        // without going through resolveValue.
        if (!hasMatchingKeys(keyName, map)) return HasFailure(
            "Missing or invalid property 'dataType'",
            keyName.value
        )

        // getValue cannot throw here because the key was checked above.
        val dataType = map.getValue(DATA_TYPE_KEY)

        // This failure and the one for 'partial' below carry no breadcrumb, unlike the parse
        // failures.
        if (dataType !is StringValue) return HasFailure(
            "Expected property 'dataType' to be string"
        )

        // A missing 'partial' defaults to the string "full" before PatternMatchStrategy.parse
        // turns it into a strategy.
        val partial = map[PARTIAL_KEY] ?: StringValue("full")

        if (partial !is StringValue) return HasFailure(
            "Expected property 'partial' to be string"
        )

        // The type is resolved before the mode, so a bad dataType is reported even when 'partial'
        // is also invalid.
        val pattern = when (val parsed = parsePattern(dataType.nativeValue, context.resolver)) {
            is HasValue -> parsed.value
            is HasFailure, is HasException -> return (parsed as ReturnFailure).breadCrumb(keyName.value).cast()
        }

        // An unrecognised 'partial' string returns its parse failure with the key's breadcrumb.
        val partialEnum = when (val parsedMode = PatternMatchStrategy.parse(partial.nativeValue)) {
            is HasValue -> parsedMode.value
            is HasFailure, is HasException -> return (parsedMode as ReturnFailure).breadCrumb(keyName.value).cast()
        }

        return HasValue(
            DataTypeMatcher(
                path = keyName,
                pattern = pattern,
                mode = partialEnum
            )
        )
    }

    // Any error while resolving the type becomes a HasException
    private fun parsePattern(key: String, resolver: Resolver): ReturnValue<Pattern> =
        runCatching { resolver.getPattern(withPatternDelimiters(key)) }
            .map { HasValue(it) }
            .getOrElse { HasException(it) }
}
