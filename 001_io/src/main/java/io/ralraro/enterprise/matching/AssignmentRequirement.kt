package io.ralraro.enterprise.matching

/**
 * Pairs one matcher item index with the slice positions it could take.
 */
internal data class AssignmentRequirement(
    val expectedIndex: Int,
    val candidateSliceIndices: Set<Int>
)
