/*
 * Pairs scenarios that meet a step condition with those that do not.
 */
package io.ralraro.arazzo.internal.async

data class PartitionedScenarios<T>(val success: List<T>, val failure: List<T>)
