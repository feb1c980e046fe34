/*
 * Holds the result of matching a list of matcher items against a selected array slice: an optional
 * complete assignment, partial results, and for each matcher item the slice positions it matched.
 * explainMismatch uses only those position sets to build a message about matcher items competing
 * for the same array item.
 */
package io.ralraro.enterprise.matching

internal data class ArrayOperandMatchAttempt(
    val completeMatch: CompleteArrayMatch?,
    val partialMatches: List<TemplateMatchResult>,
    val matchingArrayIndices: List<Set<Int>>
) {
    fun explainMismatch(
        path: String,
        selectedSlice: SelectedArraySlice,
        exact: Boolean,
        matchType: MatchType
    ): String? {
        // The message applies only in non-exact ANY mode and when every matcher item matched at
        // least one array item.
        if (exact || matchType != MatchType.ANY || matchingArrayIndices.any { matches -> matches.isEmpty() }) return null
        val matchedUniqueCount = countMaxAssignments(matchingArrayIndices)
        val primary = "The matcher expected all ${matchingArrayIndices.size} matcher items in $path to match different array items, but only ${matchedUniqueCount.differentItemsText()} matched."
        // Matcher items that match exactly one array item, grouped by the array item they all depend on
        val expectedIndicesBySliceIndex = matchingArrayIndices.withIndex()
            .mapNotNull { (expectedIndex, matches) -> matches.singleOrNull()?.let { sliceIndex -> sliceIndex to expectedIndex } }
            .groupBy({ it.first }, { it.second })
        // Only the first array item claimed by two or more items is reported: for [{0},{0},{1,2}],
        // items [0] and [1] collide on slice position 0; for [{0,1},{0,1},{0,1}] nothing is
        // single, so the generic text is used.
        val detail = expectedIndicesBySliceIndex.entries.firstOrNull { (_, expectedIndices) -> expectedIndices.size > 1 }?.let { (sliceIndex, expectedIndices) ->
            val payloadIndex = selectedSlice.items[sliceIndex].payloadIndex
            val expectedItems = expectedIndices.joinToString("] and [", prefix = "[", postfix = "]")
            val verb = if (expectedIndices.size == 2) "both" else "all"
            "Each matcher item must match a different array item. Matcher items $expectedItems $verb matched only array item [$payloadIndex]."
        } ?: "Each matcher item must match a different array item, but there were not enough different array items to match every matcher item."
        return "$primary\n\n$detail"
    }
}
