/*
 * Resolves condition references by reading them from the workflow context and wrapping the native
 * value, so conditions are evaluated against the current workflow state.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.condition.EvaluationContext
import io.ralraro.arazzo.internal.condition.Resolution
import io.ralraro.core.utilities.Utilities

class ExpressionEvaluation(
    val context: ExtendedContext
) : EvaluationContext {
    override fun reference(reference: String): Resolution {
        return try {
            Resolution.Resolved(context.lookupValue(reference).toNativeValue())
        } catch(t: Throwable) {
            Resolution.Invalid(reference, Utilities.exceptionCauseMessage(t))
        }
    }
}
