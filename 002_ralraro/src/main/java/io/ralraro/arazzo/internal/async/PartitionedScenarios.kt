/*
 * Pairs the items that satisfied a criterion with those that did not.
 */
package io.ralraro.arazzo.internal.async

data class PartitionedScenarios<T>(
    private val success: List<T>, private val failure: List<T>
) {
    fun getSuccess(): List<T> {
        return success
    }

    fun getFailure(): List<T> {
        return failure
    }
}
