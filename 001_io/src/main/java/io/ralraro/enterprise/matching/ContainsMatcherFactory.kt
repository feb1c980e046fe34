/*
 * Builds the matcher for a 'contains' clause from a map of keywords, and rejects the bare-value
 * form. resolveMap checks the input in a fixed order: it first requires 'contains' and rejects
 * keyword combinations that conflict. It then parses each optional modifier, checks the
 * atLeast/atMost range and validates the 'contains' operand. The first problem found is returned
 * as a HasFailure carrying the breadcrumb. On success every parsed setting goes into a
 * ContainsMatcher, along with a default minimum and the set of cardinality keys that were actually
 * written.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class ContainsMatcherFactory: MatcherFunction {
    override val label: String = containsKeyword

    /**
     * Fails for every input, so a plain value never becomes a contains matcher; only the map form
     * handled by resolveMap succeeds.
     */
    override fun resolveValue(breadCrumb: BreadCrumb, value: Value, context: MatcherContext): ReturnValue<out Matcher> {
        return HasFailure("The 'contains' clause can be used only inside \$match(...).", breadCrumb)
    }

    /**
     * allKeywords does not include 'contains', so both checks are needed. A map holding only
     * modifiers is still claimed here, which lets resolveMap report that 'contains' is missing.
     */
    override fun hasMatchingKeys(breadCrumb: BreadCrumb, values: Map<String, Value>): Boolean {
        return values.containsKey(containsKeyword) || allKeywords.any(values::containsKey)
    }

    override fun resolveMap(breadCrumb: BreadCrumb, values: Map<String, Value>, context: MatcherContext): ReturnValue<out Matcher> {
        val containsValue = values[containsKeyword]
        if (containsValue == null) {
            // Reports the first modifier in allKeywords order, so for {count, order} the message
            // names 'count'.
            val offendingKey = allKeywords.find(values::containsKey) ?: containsKeyword
            return HasFailure("The matcher cannot use '$offendingKey' without 'contains'. Add a 'contains' clause.", breadCrumb)
        }

        // The conflict checks look only at which keys are present, so a conflict is reported even
        // when the conflicting values themselves are invalid.
        if (values.containsKey(countKeyword) && (values.containsKey(atLeastKeyword) || values.containsKey(atMostKeyword))) {
            return HasFailure("The matcher cannot combine 'count' with 'atLeast' or 'atMost'. Use either an exact count or match bounds.", breadCrumb)
        }

        if (values.containsKey(inFirstKeyword) && values.containsKey(inLastKeyword)) {
            return HasFailure("The matcher cannot combine 'inFirst' with 'inLast'. Select only one slice.", breadCrumb)
        }

        // A failed parse exits resolveMap through a non-local return inside let. The parse order
        // atLeast, atMost, count, atIndex, inFirst, inLast decides which error is reported when
        // several values are bad.
        val atLeast = values[atLeastKeyword]?.let {
            when (val atLeastResult = MatcherSupport.nonNegativeInteger(atLeastKeyword, it, breadCrumb)) {
                is HasValue -> atLeastResult.value.toInt()
                is HasFailure, is HasException -> return (atLeastResult as ReturnFailure).cast<Matcher>()
            }
        }

        val atMost = values[atMostKeyword]?.let {
            when (val atMostResult = MatcherSupport.nonNegativeInteger(atMostKeyword, it, breadCrumb)) {
                is HasValue -> atMostResult.value.toInt()
                is HasFailure, is HasException -> return (atMostResult as ReturnFailure).cast<Matcher>()
            }
        }

        val count = values[countKeyword]?.let {
            when (val countResult = MatcherSupport.nonNegativeInteger(countKeyword, it, breadCrumb)) {
                is HasValue -> countResult.value.toInt()
                is HasFailure, is HasException -> return (countResult as ReturnFailure).cast<Matcher>()
            }
        }

        val atIndex = values[atIndexKeyword]?.let {
            when (val atIndexResult = MatcherSupport.nonNegativeInteger(atIndexKeyword, it, breadCrumb)) {
                is HasValue -> atIndexResult.value.toInt()
                is HasFailure, is HasException -> return (atIndexResult as ReturnFailure).cast<Matcher>()
            }
        }

        val inFirst = values[inFirstKeyword]?.let {
            when (val inFirstResult = MatcherSupport.nonNegativeInteger(inFirstKeyword, it, breadCrumb)) {
                is HasValue -> inFirstResult.value.toInt()
                is HasFailure, is HasException -> return (inFirstResult as ReturnFailure).cast<Matcher>()
            }
        }

        val inLast = values[inLastKeyword]?.let {
            when (val inLastResult = MatcherSupport.nonNegativeInteger(inLastKeyword, it, breadCrumb)) {
                is HasValue -> inLastResult.value.toInt()
                is HasFailure, is HasException -> return (inLastResult as ReturnFailure).cast<Matcher>()
            }
        }

        // An absent key gives null, but a present non-boolean value fails.
        val contiguous = values[contiguousKeyword]?.let {
            (it as? BooleanValue)?.booleanValue
                ?: return HasFailure("The matcher expected '$contiguousKeyword' to be true or false, but got ${it.displayableValue()}.", breadCrumb)
        }

        // Fails both for non-strings and for strings that MatchType.fromLabel maps to null.
        val order = values[orderKeyword]?.let {
            (it as? StringValue)?.string?.let { label -> MatchType.fromLabel(label) }
                ?: return HasFailure("The matcher expected '$orderKeyword' to be 'exact' or 'any', but got ${it.displayableValue()}.", breadCrumb)
        }

        // Equal bounds pass; atLeast 3 with atMost 2 fails.
        if (atLeast != null && atMost != null && atLeast > atMost) {
            return HasFailure("The matcher requires 'atLeast' to be less than or equal to 'atMost', but got 'atLeast: $atLeast' and 'atMost: $atMost'.", breadCrumb)
        }

        validateContains(containsValue)?.let {
            return HasFailure(it, breadCrumb)
        }

        // Defaults to a minimum of 1 only when no atLeast, atMost or count was given. For example,
        // {contains, atIndex: 2} gives 1, but {contains, atMost: 2} gives null.
        val resolvedAtLeast = atLeast ?: run {
            if (atMost == null && count == null) 1 else null
        }

        // Records only keys written by the user, so a defaulted atLeast is not included.
        val presentKeywords = cardinalityKeys.filter(values::containsKey).toSet()

        return HasValue(ContainsMatcher(breadCrumb, containsValue, resolvedAtLeast, atMost, count, atIndex, inFirst, inLast, contiguous, order, presentKeywords))
    }
}
