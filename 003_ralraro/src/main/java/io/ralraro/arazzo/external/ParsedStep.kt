/*
 * Carries only the identifier of a parsed workflow step.
 */
package io.ralraro.arazzo.external

data class ParsedStep(val stepId: String,)
