/*
 * Pairs a step's id with the type of specification it came from.
 */
package io.ralraro.arazzo.external

data class ParsedStep(
    val stepId: String,
    val specificationType: String
)
