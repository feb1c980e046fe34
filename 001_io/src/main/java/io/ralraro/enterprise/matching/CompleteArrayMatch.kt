package io.ralraro.enterprise.matching

/**
 * Records, per matcher item in order, the slice position assigned to it.
 */
data class CompleteArrayMatch(val sliceIndicesByExpectedIndex: List<Int>)
