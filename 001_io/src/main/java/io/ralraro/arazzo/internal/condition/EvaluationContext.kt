/*
 * Looks up a named reference and reports it as a Resolution.
 */
package io.ralraro.arazzo.internal.condition

interface EvaluationContext {
    fun reference(name: String): Resolution
}
