/*
 * Holds a pattern key, its pattern, and a callback that turns a resolved request into a Mutation
 * result.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.request.ResolvedRequest
import io.ralraro.core.pattern.Pattern

internal data class ParamRequest(
    val patternKey: String,
    val pattern: Pattern,
    val callBack: (ResolvedRequest) -> Result<Mutation>
)
