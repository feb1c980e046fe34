/*
 * Resolves every reference name to Missing, carrying that name.
 */
package io.ralraro.arazzo.internal.condition

object DefaultEvaluationContext : EvaluationContext {
    override fun reference(name: String): Resolution = Resolution.Missing(name)
}
