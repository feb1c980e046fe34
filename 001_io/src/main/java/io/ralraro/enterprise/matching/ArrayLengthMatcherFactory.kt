/*
 * Turns a map holding minLength, maxLength or length into an ArrayLengthMatcher for the path under
 * the key. It first rejects conflicting keys, then parses each value as a non-negative integer,
 * and then checks that the bounds are ordered. A bare value that is not a map is always rejected.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

class ArrayLengthMatcherFactory : MatcherFunction {
    override val label: String?
        get() = null

    override fun resolveValue(key: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<out Matcher> {
        // Length keywords only work in map form, so a plain value always fails.
        return HasFailure("Array length assertions can be used only inside \$match(...).", key)
    }

    override fun hasMatchingKeys(key: BreadCrumb, map: Map<String, Value>): Boolean {
        // Any one of the three keys is enough to route the map to this factory.
        return getLengthKeys.any { map.containsKey(it) }
    }

    override fun resolveMap(key: BreadCrumb, map: Map<String, Value>, context: MatcherContext): ReturnValue<out Matcher> {
        // This runs before any value is parsed, so {length: 2, minLength: "x"} reports the
        // conflict rather than the bad value.
        if (map.containsKey("length") && (map.containsKey("minLength") || map.containsKey("maxLength"))) {
            return HasFailure(
                "The matcher cannot combine 'length' with 'minLength' or 'maxLength'. Use either an exact length or length bounds.",
                key
            )
        }

        // The keys are parsed in the order minLength, maxLength, length. The first failure or
        // exception returns from resolveMap at once, so later keys are not examined.
        val minLength = map["minLength"]?.let {
            when (val resolved = MatcherSupport.nonNegativeInteger("minLength", it, key)) {
                is HasValue -> resolved.value
                is HasFailure, is HasException -> return resolved.cast<Matcher>()
            }
        }
        val maxLength = map["maxLength"]?.let {
            when (val resolved = MatcherSupport.nonNegativeInteger("maxLength", it, key)) {
                is HasValue -> resolved.value
                is HasFailure, is HasException -> return resolved.cast<Matcher>()
            }
        }
        val length = map["length"]?.let {
            when (val resolved = MatcherSupport.nonNegativeInteger("length", it, key)) {
                is HasValue -> resolved.value
                is HasFailure, is HasException -> return resolved.cast<Matcher>()
            }
        }

        // Equal bounds are allowed: minLength 2 and maxLength 2 pass, while 3 and 2 fail.
        if (minLength != null && maxLength != null && minLength > maxLength) {
            return HasFailure(
                "The matcher requires 'minLength' to be less than or equal to 'maxLength', but got 'minLength: $minLength' and 'maxLength: $maxLength'.",
                key
            )
        }

        // Absent keys stay null, and the matcher skips a null check.
        return HasValue(ArrayLengthMatcher(key, minLength, maxLength, length))
    }
}
