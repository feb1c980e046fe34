/*
 * Pairs an example id with a value prepared for converting that example.
 */
package io.ralraro.studio.internal.core.studio.examples

data class PreparedExampleConversion<T>(
    val exampleId: String,
    val preparedValue: T,
)
