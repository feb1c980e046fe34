/*
 * Resolves condition references by key through ValidationContext and turns each result into a
 * native value.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.condition.EvaluationContext
import io.ralraro.arazzo.internal.condition.Resolution
import io.ralraro.core.utilities.exceptionCauseMessage

/**
 * Adapts the source-aware resolver to the condition engine's evaluation context.
 */
internal class ResolverAdapter(private val resolver: ValidationContext) : EvaluationContext {
    /**
     * Any exception from resolving or converting becomes Resolution.Invalid, carrying the key and
     * the cause message.
     */
    override fun reference(key: String): Resolution = runCatching {
        Resolution.Resolved(resolver.resolveValue(key).toNativeValue())
    }.getOrElse { Resolution.Invalid(key, exceptionCauseMessage(it)) }
}
