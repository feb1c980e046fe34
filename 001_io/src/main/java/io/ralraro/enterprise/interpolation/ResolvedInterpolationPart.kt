/*
 * Carries one interpolated part's resolved text, its Result (success by default) and an optional
 * trace.
 */
package io.ralraro.enterprise.interpolation

import io.ralraro.core.Result
import io.ralraro.enterprise.template.trace.TemplatePartTrace

internal data class ResolvedInterpolationPart<T>(
    val value: String,
    val result: Result = Result.Success(),
    val tracePart: TemplatePartTrace<T>? = null
)
