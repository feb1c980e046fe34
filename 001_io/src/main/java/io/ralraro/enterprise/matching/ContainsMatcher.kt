/*
 * Checks that the value at a path contains items matching an expected operand, under count,
 * position and ordering constraints. toMatchResult looks the value up, matchValue rejects anything
 * that is not an array or object, and resolveOperand turns the expected value into one of several
 * operand kinds. matchArray then sends each kind to its own strategy. Single and alternative
 * operands score each array item on its own, and matchAtIndex and matchCount check those scores.
 * Array operands go to CombinationSolver instead, and objects get a subset match. Every path
 * compares values through the recursive matchValues and reports a ContainsExecution that is either
 * empty or wraps one ContainsFailure.
 */
package io.ralraro.enterprise.matching

import io.ralraro.enterprise.matching.MatcherSupport.describeWithArticle
import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * atLeast defaults to 1, so with no other constraint at least one item must match. count takes
 * priority over atLeast in matchCount. When any of the cardinalityKeys appears in
 * explicitDeferredArrayConstraints, array-valued operands are rejected.
 */
data class ContainsMatcher(
    val path: BreadCrumb,
    val expected: Value,
    val atLeast: Int? = 1,
    val atMost: Int? = null,
    val count: Int? = null,
    val atIndex: Int? = null,
    val inFirst: Int? = null,
    val inLast: Int? = null,
    val contiguous: Boolean? = null,
    val order: MatchType? = null,
    val explicitDeferredArrayConstraints: Set<String> = emptySet()
) : Matcher {
    override val isRecursive: Boolean = false

    override fun children(e: MatcherContext): List<Matcher> = listOf(this)

    /**
     * A path with no value yields a failure at once. Otherwise the execution is resolved against
     * the same context.
     */
    override fun toMatchResult(e: MatcherContext): MatchResult =
        e.findByPath(path).withDefault(null) { it.getOrNull() }?.let { value ->
            matchValue(value, e, path).resolve(e)
        } ?: MatchResult.factory.failure("Couldn't find value at path $path", path, e)

    /**
     * Scalars are rejected before the operand is resolved, so operand errors are only reported
     * when the actual value is a container.
     */
    private fun matchValue(actual: Value, context: MatcherContext, breadCrumb: BreadCrumb): ContainsExecution {
        if (actual !is JSONArrayValue && actual !is JSONObjectValue) {
            return ContainsExecution.forMismatch(
                "The matcher expected an array or object for its 'contains' clause, but found ${describeWithArticle(actual)}.",
                breadCrumb
            )
        }

        // The else branch cannot be reached, because the guard above has already limited actual to
        // arrays and objects.
        return when (val resolved = resolveOperand(context)) {
            is InvalidContainsOperand -> ContainsExecution.forMismatch(resolved.message, breadCrumb)
            else -> when (actual) {
                is JSONArrayValue -> matchArray(actual, resolved, context, breadCrumb)
                is JSONObjectValue -> matchObject(actual, resolved, context, breadCrumb)
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    private fun matchArray(
        actual: JSONArrayValue,
        operand: ArraySliceKind,
        context: MatcherContext,
        breadCrumb: BreadCrumb
    ): ContainsExecution {
        // Each item keeps its position in the original array (payloadIndex) even after inFirst or
        // inLast narrows the slice.
        val items = indexItems(actual)

        return when (operand) {
            is SingleContainsOperand -> matchSingleOperand(operand, items, context, breadCrumb)
            is ArrayContainsOperands -> matchItemsOperand(operand, items, context, breadCrumb)
            is AlternativeContainsOperands -> matchAlternatives(operand, items, context, breadCrumb)
            is InvalidContainsOperand -> error("Invalid contains operands are rejected before matching")
        }
    }

    private fun matchSingleOperand(
        operand: SingleContainsOperand,
        items: SelectedArraySlice,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
    ): ContainsExecution {
        // 'contiguous' and 'order' only make sense for array operands. With both set, keyword
        // reads "'contiguous' and 'order'".
        if (contiguous != null || order != null) {
            val keyword = listOfNotNull(
                if (contiguous != null) "contiguous" else null,
                if (order != null) "order" else null,
            ).joinToString("' and '", prefix = "'", postfix = "'")
            return ContainsExecution.forMismatch(
                "The matcher cannot use $keyword unless 'contains' resolves to an array.",
                breadCrumb,
            )
        }
        // Each slice item is scored on its own, and its breadcrumb uses the original array
        // position rather than the position within the slice.
        val candidates = items.items.map { item ->
            CandidateResult(
                item.payloadIndex,
                matchAlternativeValue(
                    operand,
                    item.value,
                    context,
                    breadCrumb.crumbAt(item.payloadIndex),
                    item.payloadIndex,
                ),
            )
        }
        val description = expected.toText()
        // atIndex is checked before the counts, and an atIndex failure is returned without any
        // count check.
        val atIndexFailure = matchAtIndex(candidates, items, description, breadCrumb)
        if (atIndexFailure != null) return ContainsExecution(atIndexFailure)

        val countFailure = matchCount(candidates, items, description, breadCrumb)
        return countFailure?.let(::ContainsExecution) ?: ContainsExecution.empty()
    }

    private fun matchAlternatives(
        operands: AlternativeContainsOperands,
        items: SelectedArraySlice,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
    ): ContainsExecution {
        val subContainsAlternatives = operands.alternatives.filterIsInstance<ArrayContainsOperands>()
        // Here 'contiguous' and 'order' are allowed only when at least one alternative is
        // array-valued.
        if (subContainsAlternatives.isEmpty() && (contiguous != null || order != null)) {
            val keyword = listOfNotNull(
                if (contiguous != null) "contiguous" else null,
                if (order != null) "order" else null,
            ).joinToString("' and '", prefix = "'", postfix = "'")
            return ContainsExecution.forMismatch(
                "The matcher cannot use $keyword unless 'contains' resolves to an array.",
                breadCrumb,
            )
        }
        // Cardinality keys are rejected only when an array-valued alternative is present. With
        // single alternatives alone, they go on to matchCount.
        val unsupportedArrayConstraint = cardinalityKeys.firstOrNull { it in explicitDeferredArrayConstraints }
            ?.takeIf { subContainsAlternatives.isNotEmpty() }
        if (unsupportedArrayConstraint != null) {
            return ContainsExecution.forMismatch(
                "The matcher does not yet support '$unsupportedArrayConstraint' when an alternative in 'contains' resolves to an array.",
                breadCrumb,
            )
        }

        // Each array alternative is solved on its own, and only complete solutions count. Their
        // slice positions are collected, so those items count as matched.
        val subContainsMatches = subContainsAlternatives
            .mapNotNull { buildItemMatches(it, items, context, breadCrumb).completeMatch }
        val subContainsSliceIndices = subContainsMatches.flatMapTo(mutableSetOf()) { it.sliceIndicesByExpectedIndex }

        val singleAlternatives = operands.alternatives.filterIsInstance<SingleContainsOperand>()
        // The lambda's first parameter is the item's position within the slice, which is what the
        // solver's indices refer to. item.payloadIndex is the position in the original array.
        val candidates = items.items.mapIndexed { payloadIndex, item ->
            val result =
                if (payloadIndex in subContainsSliceIndices) TemplateMatchResult.createMatched()
                else matchAnyAlternative(
                    singleAlternatives,
                    item.value,
                    context,
                    breadCrumb.crumbAt(item.payloadIndex),
                    item.payloadIndex,
                )
            CandidateResult(item.payloadIndex, result)
        }
        val description = expected.toText()
        val atIndexFailure = matchAtIndex(candidates, items, description, breadCrumb)
        if (atIndexFailure != null) return ContainsExecution(atIndexFailure)

        val countFailure = matchCount(candidates, items, description, breadCrumb)
        return countFailure?.let(::ContainsExecution) ?: ContainsExecution.empty()
    }

    private fun matchObject(
        actual: JSONObjectValue,
        operand: ArraySliceKind,
        context: MatcherContext,
        breadCrumb: BreadCrumb
    ): ContainsExecution {
        // An object has no item positions or cardinality, so any array-only constraint makes the
        // match fail.
        val unsupported = findDeferredConstraint()
        if (unsupported != null) {
            return ContainsExecution.forMismatch(
                "The matcher cannot use '$unsupported' while matching an object. '$unsupported' applies only to arrays.",
                breadCrumb,
            )
        }

        // Only a single operand whose value is an object is accepted. Alternatives, array
        // references and scalars all fail, with describeType naming the kind found.
        val expectedObject = (operand as? SingleContainsOperand)?.value as? JSONObjectValue
            ?: return ContainsExecution.forMismatch(
                "The matcher expected ${expected.toText()} to resolve to an object because it is matching an object, but it resolved to ${operand.describeType()}.",
                breadCrumb,
            )

        // matchValues checks only the expected keys, so extra properties on the actual object do
        // not cause a failure.
        val result = matchValues(expectedObject, actual, context, breadCrumb)
        if (result.hasNoFailures()) return ContainsExecution.empty()

        return ContainsExecution(
            ContainsFailure(
                summary = TemplateFailure(
                    description = "The matcher expected the object to match ${expected.toText()}, but it did not.",
                    breadCrumb = breadCrumb,
                    null,
                ),
                details = result.failures,
                successfulAssertions = result.successfulAssertions,
                false,
            )
        )
    }

    /**
     * The first constraint found is reported, checked in this order: cardinality keys, then
     * inFirst, inLast, contiguous and order.
     */
    private fun findDeferredConstraint(): String? {
        return cardinalityKeys.firstOrNull { it in explicitDeferredArrayConstraints }
            ?: inFirst?.let { "inFirst" }
            ?: inLast?.let { "inLast" }
            ?: contiguous?.let { "contiguous" }
            ?: order?.let { "order" }
    }

    private fun matchItemsOperand(
        operand: ArrayContainsOperands,
        items: SelectedArraySlice,
        context: MatcherContext,
        breadCrumb: BreadCrumb
    ): ContainsExecution {
        // Array operands cannot be combined with cardinality keys, because success here means one
        // complete assignment, not a count.
        val unsupportedArrayConstraint = cardinalityKeys.firstOrNull { it in explicitDeferredArrayConstraints }
        if (unsupportedArrayConstraint != null) {
            return ContainsExecution.forMismatch(
                "The matcher does not yet support '$unsupportedArrayConstraint' when 'contains' resolves to an array.",
                breadCrumb,
            )
        }

        val description = expected.toText()
        val outcome = buildItemMatches(operand, items, context, breadCrumb, description)
        // A complete assignment from the solver is enough for success. atIndex and the count
        // checks are not applied on this path.
        if (outcome.completeMatch != null) return ContainsExecution.empty()

        // When unset, order falls back to defaultOrder and contiguous falls back to false. These
        // are the same defaults buildItemMatches uses, so the message describes the rule that was
        // actually applied.
        val effectiveOrder = order ?: defaultOrder
        val effectiveContiguous = contiguous ?: false
        val failureDescription = items.prefixDescription(describeExpectation(
            description = description,
            itemCount = operand.values.size,
            contiguous = effectiveContiguous,
            order = effectiveOrder,
        ))
        // explainMismatch may give a more specific explanation, and the generic expectation text
        // is used when it returns null.
        val more = outcome.explainMismatch(description, items, effectiveContiguous, effectiveOrder)
            ?: failureDescription
        return ContainsExecution(
            ContainsFailure(
                summary = TemplateFailure(
                    description = more,
                    breadCrumb = breadCrumb,
                    null,
                ),
                details = outcome.partialMatches.flatMap { it.failures },
                successfulAssertions = outcome.partialMatches.sumOf { it.successfulAssertions },
                partialMatchExpression = description,
            )
        )
    }

    /**
     * Builds a matrix with one row per expected item and one column per slice item. For example,
     * expected [A, B] against three items, where A matches slice positions 0 and 2 and B matches
     * position 1, gives candidates [{0,2},{1}]. The solver then picks distinct positions that
     * respect contiguous and order.
     */
    private fun buildItemMatches(
        operand: ArrayContainsOperands,
        items: SelectedArraySlice,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
        description: String = expected.toText(),
    ): ArrayOperandMatchAttempt {
        val itemResults = operand.values.mapIndexed { expectedIndex, expected ->
            items.items.map { actualItem ->
                ArrayOperandCandidate(
                    expectedIndex,
                    actualItem,
                    matchValues(expected, actualItem.value, context, breadCrumb.crumbAt(actualItem.payloadIndex)),
                )
            }
        }
        val candidatesForMatching = itemResults.map { row ->
            row.indices.filterTo(mutableSetOf()) { row[it].result.hasNoFailures() }
        }

        val effectiveOrder = order ?: defaultOrder
        val effectiveContiguous = contiguous ?: false
        val completeMatch = CombinationSolver.findCombination(
            candidatesForMatching,
            items.items.size,
            effectiveContiguous,
            effectiveOrder,
        )
        // Partial matches are kept for the report and tagged "item [i] from <description>", so the
        // output shows which expected item came close.
        val partialMatches = itemResults.flatten()
            .filter { it.result.isPartialMatch() }
            .map { candidate ->
                candidate.result.addFailure(
                    breadCrumb = breadCrumb.crumbAt(candidate.actualItem.payloadIndex),
                    description = "item [${candidate.expectedIndex}] from $description",
                    payloadItemIndex = candidate.actualItem.payloadIndex,
                )
            }

        return ArrayOperandMatchAttempt(completeMatch, partialMatches, candidatesForMatching)
    }

    /**
     * The operand's expression is added as context to the result, except for a plain string whose
     * expression equals its own text, where it would only repeat the value.
     */
    private fun matchAlternativeValue(
        operand: SingleContainsOperand,
        actual: Value,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
        payloadItemIndex: Int,
    ): TemplateMatchResult {
        val result = matchValues(operand.value, actual, context, breadCrumb)
        if (operand.value is StringValue && operand.expression == operand.value.string) return result
        return result.addFailure(breadCrumb, operand.expression, payloadItemIndex)
    }

    /**
     * The first alternative that matches fully wins. If none matches, every alternative's result
     * is combined, so the report shows why each one failed.
     */
    private fun matchAnyAlternative(
        alternatives: List<SingleContainsOperand>,
        actual: Value,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
        payloadItemIndex: Int,
    ): TemplateMatchResult {
        val results = alternatives.map { alternative ->
            matchValues(alternative.value, actual, context, breadCrumb)
                .addFailure(breadCrumb, alternative.expression, payloadItemIndex)
        }
        return results.firstOrNull { it.hasNoFailures() } ?: TemplateMatchResult.combine(
            results,
            breadCrumb,
        )
    }

    /**
     * Example: itemCount 2, contiguous false and order EXACT give "The matcher expected all 2
     * matcher items in <description> to match different array items in the same order, though not
     * necessarily contiguously, …".
     */
    private fun describeExpectation(
        description: String,
        itemCount: Int,
        contiguous: Boolean,
        order: MatchType,
    ): String {
        val subject = if (itemCount == 1) "the matcher item" else "all $itemCount matcher items"
        val match = when {
            contiguous && order == MatchType.EXACT -> "a contiguous group of array items in the same order"
            contiguous -> "a contiguous group of array items in any order"
            order == MatchType.EXACT -> "different array items in the same order, though not necessarily contiguously"
            else -> "different array items in any order"
        }
        return "The matcher expected $subject in $description to match $match, but no complete match was found."
    }

    /**
     * atIndex counts from the start of the selected slice, not the whole array. A value past the
     * slice's end gets the slice-specific message.
     */
    private fun matchAtIndex(
        candidates: List<CandidateResult>,
        items: SelectedArraySlice,
        pattern: String,
        breadCrumb: BreadCrumb,
    ): ContainsFailure? {
        val requiredIndex = atIndex ?: return null
        if (requiredIndex >= candidates.size) {
            return ContainsFailure(
                summary = TemplateFailure(
                    description = items.describeSliceItemFailure(pattern, requiredIndex),
                    breadCrumb = breadCrumb,
                    null,
                )
            )
        }

        // The slice position selects the candidate, while the message also gives the item's
        // original array position.
        val placed = candidates[requiredIndex]
        if (placed.result.hasNoFailures()) return null
        return ContainsFailure(
            summary = TemplateFailure(
                description = items.describeItemFailure(pattern, requiredIndex, placed.payloadIndex),
                breadCrumb = breadCrumb,
                null,
            ),
            details = placed.result.failures,
            successfulAssertions = placed.result.successfulAssertions,
            false,
        )
    }

    /**
     * Rules are tried in this order: an exact count, then atLeast, then atMost. Only the first
     * violated rule is described. For example, atLeast 1 with atMost 2 and 3 matches fails on
     * atMost.
     */
    private fun matchCount(
        candidates: List<CandidateResult>,
        items: SelectedArraySlice,
        pattern: String,
        breadCrumb: BreadCrumb,
    ): ContainsFailure? {
        val actualCount = candidates.count { it.result.hasNoFailures() }
        // Matches still missing for 'count' or 'atLeast'; nested failures are only reported when some are missing
        val missingMatches = when {
            count != null && actualCount < count -> count - actualCount
            atLeast != null && actualCount < atLeast -> atLeast - actualCount
            else -> null
        }
        val description = when {
            count != null && actualCount != count -> items.prefixDescription("The matcher expected ${count.exactCountText()} to match $pattern, but found ${actualCount.matchesText()}.")
            atLeast != null && actualCount < atLeast -> items.prefixDescription("The matcher expected at least ${atLeast.arrayItemsText()} to match $pattern, but found ${actualCount.matchesText()}.")
            atMost != null && actualCount > atMost -> items.prefixDescription("The matcher expected at most ${atMost.arrayItemsText()} to match $pattern, but found ${actualCount.matchesText()}.")
            else -> return null
        }

        return ContainsFailure(
            summary = TemplateFailure(
                description = description,
                breadCrumb = breadCrumb,
                null,
            ),
            details = if (missingMatches == null) emptyList() else candidates
                .filter { it.result.isPartialMatch() }
                .flatMap { it.result.failures },
            successfulAssertions = candidates.sumOf {
                // A full match adds 1 to successfulAssertions. A failed candidate adds the
                // assertions that did pass inside it, so near misses still count for something.
                if (it.result.hasNoFailures()) 1 else it.result.successfulAssertions
            },
            completeMatchCount = actualCount,
            partialMatchExpression = pattern,
        )
    }

    /**
     * inFirst takes priority over inLast. For example, on five items, inLast 2 keeps the items at
     * original positions 3 and 4.
     */
    private fun indexItems(actual: JSONArrayValue): SelectedArraySlice {
        val items = actual.list.mapIndexed { index, value -> ArrayItem(index, value) }
        return when {
            inFirst != null -> SelectedArraySlice(items.take(inFirst), "inFirst", inFirst)
            inLast != null -> SelectedArraySlice(items.takeLast(inLast), "inLast", inLast)
            else -> SelectedArraySlice(items)
        }
    }

    /**
     * A top-level expected array is read as a list of alternatives, and the first invalid
     * alternative is reported in place of the whole list.
     */
    private fun resolveOperand(context: MatcherContext): ArraySliceKind =
        if (expected is JSONArrayValue) {
            val alternatives = expected.list.map { toOperand(it, context) }
            alternatives.filterIsInstance<InvalidContainsOperand>().firstOrNull()
                ?: AlternativeContainsOperands(alternatives)
        } else {
            toOperand(expected, context)
        }

    /**
     * Data references are resolved through the example's data. A literal array is refused, and any
     * other value becomes a single operand whose expression is its text.
     */
    private fun toOperand(value: Value, context: MatcherContext): ArraySliceKind {
        return when {
            value.dataReference() != null -> toReference(value, context)
            value is JSONArrayValue -> InvalidContainsOperand(
                "The matcher cannot use a literal array as a 'contains' alternative. Reference an array-valued matcher through 'data', for example \$(data.items)."
            )
            else -> SingleContainsOperand(value.toText(), value)
        }
    }

    /**
     * The error message strips the "data." prefix, so the user is told which key to define under
     * 'data'.
     */
    private fun toReference(value: Value, context: MatcherContext): ArraySliceKind {
        val dataPath = value.dataReference()
            ?: return InvalidContainsOperand("The matcher expected an explicit data reference, for example \$(data.item).")
        val resolved = context.findDataChild(dataPath)
            ?: return InvalidContainsOperand("The matcher could not resolve ${value.toText()}. Define '${dataPath.removePrefix("data.")}' under the example's 'data' object.")

        return when {
            // An empty referenced array would give a match no expected items, so it is refused,
            // and the message points to 'length: 0'.
            resolved is JSONArrayValue && resolved.list.isEmpty() ->
                InvalidContainsOperand(
                    "The matcher cannot interpret ${value.toText()} because it resolves to an empty array. Add matcher items to that array, or use 'length: 0' to require an empty array."
                )
            // A non-empty array reference becomes one item-set operand, matched as a group by
            // CombinationSolver and not as separate alternatives.
            resolved is JSONArrayValue ->
                ArrayContainsOperands(resolved.list)
            else ->
                SingleContainsOperand(value.toText(), resolved)
        }
    }

    /**
     * The pattern is returned unchanged, so this matcher never alters the pattern it is attached
     * to.
     */
    override fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern {
        return pattern
    }

    /**
     * Recursive comparison used by every path. Objects are matched by a subset of keys and nested
     * arrays by distinct assignment. Strings may be patterns, nested matchers or literals, and all
     * other values use plain equality.
     */
    private fun matchValues(expected: Value, actual: Value, context: MatcherContext, breadCrumb: BreadCrumb): TemplateMatchResult {
        return when (expected) {
            is JSONObjectValue -> matchObjectEntries(expected, actual, context, breadCrumb)
            is JSONArrayValue -> matchArrayEntries(expected, actual, context, breadCrumb)
            is StringValue -> matchString(expected, actual, context, breadCrumb)
            else -> if (expected == actual) {
                TemplateMatchResult.createMatched()
            } else {
                TemplateMatchResult.createFailure(
                    description = "Expected ${expected.displayableValue()}, but got ${actual.displayableValue()}.",
                    breadCrumb = breadCrumb,
                    pattern = expected.displayableValue(),
                )
            }
        }
    }

    private fun matchObjectEntries(
        expected: JSONObjectValue,
        actual: Value,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
    ): TemplateMatchResult {
        if (actual !is JSONObjectValue) {
            return TemplateMatchResult.createFailure(
                description = "The matcher expected an object here, but found ${describeWithArticle(actual)}.",
                breadCrumb = breadCrumb,
            )
        }

        // Each expected key must be present and match. Results are merged through the fold, so
        // every failing key is reported, not just the first.
        return expected.jsonObject.entries.fold(TemplateMatchResult()) { result, (key, expectedValue) ->
            val keyBreadCrumb = breadCrumb.plus(key)
            val actualValue = actual.jsonObject[key]
            result.merge(
                if (actualValue == null) {
                    TemplateMatchResult.createFailure(
                        description = "The matcher expected property '$key', but it was missing.",
                        breadCrumb = keyBreadCrumb,
                    )
                } else {
                    matchValues(expectedValue, actualValue, context, keyBreadCrumb)
                }
            )
        }
    }

    private fun matchArrayEntries(
        expected: JSONArrayValue,
        actual: Value,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
    ): TemplateMatchResult {
        if (actual !is JSONArrayValue) {
            return TemplateMatchResult.createFailure(
                description = "The matcher expected an array here, but found ${describeWithArticle(actual)}.",
                breadCrumb = breadCrumb,
            )
        }

        if (expected.list.isEmpty()) {
            return TemplateMatchResult.createFailure(
                description = "An array used as a matcher must not be empty.",
                breadCrumb = breadCrumb,
            )
        }

        // For each expected item, this records every actual index it matches, with its breadcrumb
        // set to that index.
        val matches = expected.list.map { expectedItem ->
            actual.list.indices.filterTo(mutableSetOf()) { index ->
                matchValues(expectedItem, actual.list[index], context, breadCrumb.crumbAt(index)).hasNoFailures()
            }
        }

        // The first expected item that matches nothing is reported on its own. The count of
        // expected items that had at least one candidate becomes successfulAssertions.
        val unmatchedExpectedIndex = matches.indexOfFirst { it.isEmpty() }
        if (unmatchedExpectedIndex >= 0) {
            return TemplateMatchResult(
                failures = listOf(
                    MatchFailureNode(
                        path = breadCrumb,
                        message = "The matcher expected the nested array to contain an item matching ${expected.list[unmatchedExpectedIndex].displayableValue()}, but none was found.",
                    )
                ),
                successfulAssertions = matches.count { it.isNotEmpty() },
            )
        }

        // Candidate sets are sorted smallest first before assignment. For example, if x matches
        // {0} and y matches {0}, each has a candidate, but no distinct assignment exists, so the
        // match fails.
        return if (canAssignDistinct(matches.sortedWith(compareBy(Set<Int>::size)))) {
            TemplateMatchResult.createMatched()
        } else {
            TemplateMatchResult(
                failures = listOf(
                    MatchFailureNode(
                        path = breadCrumb,
                        message = "Each matcher item must match a different array item, but the nested array did not contain different matches for every matcher item.",
                    )
                ),
                successfulAssertions = matches.count { it.isNotEmpty() },
            )
        }
    }

    private fun matchString(
        expected: StringValue,
        actual: Value,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
    ): TemplateMatchResult = when {
        // A parenthesised string is looked up as a pattern by name. Any exception thrown during
        // the lookup becomes a failure that carries the exception's message.
        expected.isWrappedInParens() -> runCatching {
            context.resolver.getPattern(expected.string)
        }.fold(
            onSuccess = { pattern ->
                if (pattern.matches(actual, context.resolver) is Result.Failure) {
                    TemplateMatchResult.createFailure(
                        description = "Expected ${pattern.describeWithArticle()}, but got ${actual.displayableValue()}.",
                        breadCrumb = breadCrumb,
                        pattern = expected.string,
                    )
                } else {
                    TemplateMatchResult.createMatched()
                }
            },
            onFailure = { error ->
                TemplateMatchResult.createFailure(
                    description = error.message ?: "Invalid pattern ${expected.string}",
                    breadCrumb = breadCrumb,
                    pattern = expected.string,
                )
            },
        )

        else -> Matcher.findValueMatch(BreadCrumb.from(), expected, context)?.realise(
            hasValue = { matcher, _ -> matchMatcher(matcher, actual, context, breadCrumb) },
            orFailure = { failure -> failureMismatch(breadCrumb, failure) },
            orException = { exception -> exceptionMismatch(breadCrumb, exception) },
        ) ?: matchLiteral(expected, actual, breadCrumb)
    }

    /**
     * A nested ContainsMatcher runs directly on the given value and breadcrumb, without a path
     * lookup. A CompositeMatcher merges the results of its parts. Any other matcher is resolved
     * with the value set as the match operand.
     */
    private fun matchMatcher(
        matcher: Matcher,
        actual: Value,
        context: MatcherContext,
        breadCrumb: BreadCrumb,
    ): TemplateMatchResult = when (matcher) {
        is ContainsMatcher -> matcher.matchValue(actual, context, breadCrumb).toResult(breadCrumb, matcher.expected.toText())
        is CompositeMatcher -> matcher.matchers.fold(TemplateMatchResult()) { result, nested ->
            result.merge(matchMatcher(nested, actual, context, breadCrumb))
        }
        else -> when (val result = matcher.resolveChildren(context.withMatchOperator(actual))) {
            is MatchResult.MatchSuccess -> TemplateMatchResult.createMatched()
            is MatchResult.MatchFailure -> TemplateMatchResult.createFailure(
                description = result.failure.reportString(),
                breadCrumb = breadCrumb,
            )
            is MatchResult.Collecting -> TemplateMatchResult.createFailure(
                description = "The nested matcher had already matched its allowed number of values and was exhausted.",
                breadCrumb = breadCrumb,
            )
        }
    }

    /**
     * The failure is turned into its report text so it can sit inside the template result.
     */
    private fun failureMismatch(breadCrumb: BreadCrumb, failure: HasFailure<*>): TemplateMatchResult =
        TemplateMatchResult.createFailure(
            description = failure.toFailure().reportString(),
            breadCrumb = breadCrumb,
        )

    private fun exceptionMismatch(breadCrumb: BreadCrumb, exception: HasException<*>): TemplateMatchResult =
        TemplateMatchResult.createFailure(
            description = exception.message,
            breadCrumb = breadCrumb,
        )

    /**
     * Equality is checked on Value objects, so a string never matches a number or a boolean with
     * the same text.
     */
    private fun matchLiteral(expected: StringValue, actual: Value, breadCrumb: BreadCrumb): TemplateMatchResult {
        return if (expected == actual) {
            TemplateMatchResult.createMatched()
        } else {
            TemplateMatchResult.createFailure(
                description = "Expected ${expected.displayableValue()}, but got ${actual.displayableValue()}.",
                breadCrumb = breadCrumb,
                pattern = expected.displayableValue(),
            )
        }
    }
}
