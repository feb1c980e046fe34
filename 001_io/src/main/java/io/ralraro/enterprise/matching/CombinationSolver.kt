package io.ralraro.enterprise.matching

/**
 * Determine whether a combination can be found among the possible candidates to a pattern entry.
 *
 * A combination assigns each pattern entry a distinct slice index taken from its set of
 * candidates.
 *
 * @param candidates a list of sets of valid slice indices for each pattern entry. The size of
 * this list is the number of pattern entries which the combination must attempt to satisfy.
 * @param count the size of the array.
 * @param fixedLength whether the assigned slices must be consecutive.
 * @param matchType with EXACT the slices follow the order of the pattern entries; with ANY, or
 * when the length is not fixed and the type is not EXACT, any order is accepted.
 * @return the combination found, or null when there is none.
 */
object CombinationSolver {
fun findCombination(
    candidates: List<Set<Int>>,
    count: Int,
    fixedLength: Boolean,
    matchType: MatchType
): CompleteArrayMatch? {
    // Each entry needs a distinct slice, so more entries than slices can never be satisfied. This
    // also keeps maxStart below from going negative.
    if (candidates.size > count) return null

    return when {
        // Every combination not matched above falls to buildCombination, which ignores both order
        // and adjacency.
        fixedLength && (matchType == MatchType.EXACT) -> findExactCombination(candidates, count)

        !fixedLength && (matchType == MatchType.EXACT) -> searchCombination(candidates)

        fixedLength && (matchType == MatchType.ANY) -> findAnyCombination(candidates, count)

        else -> buildCombination(candidates)
    }
}
}

private fun findExactCombination(
    candidates: List<Set<Int>>, count: Int
): CompleteArrayMatch? {
    // This is the last start that still fits every entry. For example, count 5 with 3 entries
    // gives starts 0..2.
    val maxStart = count - candidates.size
    for (start in 0..maxStart) {
        // Entry i is assigned slice start + i
        val assignment = candidates.indices.map { index ->
            start + index
        }

        // Confirm each slice is actually in the allowed set
        val allValid =
            assignment.indices.all { index ->
                assignment[index] in candidates[index]
            }

        if (allValid) return CompleteArrayMatch(assignment)
    }
    return null
}

/**
 * Depth-first backtracking with strictly increasing slices, so entry order is kept but gaps are
 * allowed. Lower slices are tried first.
 */
private fun searchCombination(
    candidates: List<Set<Int>>, index: Int = 0, minimumSlice: Int = 0, selected: List<Int> = emptyList()
): CompleteArrayMatch? {
    if (index == candidates.size) {
        // We have a combination
        return CompleteArrayMatch(selected)
    }

    // Try the candidates of this entry from the minimum valid slice upwards, in ascending order.
    val possibleSlices =
        candidates[index].asSequence().filter {
            it >= minimumSlice
        }.sorted()
    for (slice in possibleSlices) {
        val solution =
            searchCombination(
                candidates,
                index + 1,
                slice + 1,   // next slice must be unique and strictly later
                selected + slice
            )
        if (solution != null) return solution
    }

    return null
}

private fun findAnyCombination(
    candidates: List<Set<Int>>, count: Int
): CompleteArrayMatch? {
    val maxStart = count - candidates.size
    for (start in 0..maxStart) {
        // Each window must use *consecutive* indices (fixed-length, no gaps)
        val window =
            (start until start + candidates.size).toSet()
        // Limiting each set to the window lets entries take the consecutive slices in any order.
        // For example, start 1 with 3 entries gives the window {1, 2, 3}.
        val trimmed =
            candidates.map { validSet -> validSet.intersect(window) }
        val solution = buildCombination(trimmed)
        if (solution != null) return solution
    }
    return null
}

private fun buildCombination(
    candidates: List<Set<Int>>
): CompleteArrayMatch? {
    val requirements = candidates.mapIndexed(::AssignmentRequirement)
    // Entries with the fewest candidates are assigned first
    val order = requirements.sortedBy { it.candidateSliceIndices.size }
    val assignment =
        searchMapping(order) ?: return null
    // The mapping is keyed by expected index, so slices come back in the original entry order.
    return CompleteArrayMatch(candidates.indices.map(assignment::getValue))
}

/**
 * Each requirement takes an unused slice, smallest first. An entry with no free candidate forces a
 * backtrack, and the search returns null once every option is exhausted.
 */
private fun searchMapping(
    requirements: List<AssignmentRequirement>,
    index: Int = 0,
    mapping: Map<Int, Int> = emptyMap(),
    usedSlices: Set<Int> = emptySet()
): Map<Int, Int>? {
    if (index == requirements.size) {
        return mapping
    }

    val entry = requirements[index]

    val options =
        entry.candidateSliceIndices.asSequence()
            .filterNot(usedSlices::contains)
            .sorted()
    for (slice in options) {
        val solution =
            searchMapping(
                requirements,
                index + 1,
                mapping + (entry.expectedIndex to slice),
                usedSlices + slice
            )
        if (solution != null) return solution
    }

    return null
}
