/*
 * Pairs a pattern with its key, an input key that defaults to that key, and a callback from
 * ResolvedRequest to Result<StatusGroup>.
 */
package io.ralraro.arazzo.internal.workflow

import io.ralraro.arazzo.internal.graphql.response.ResolvedRequest
import io.ralraro.core.pattern.Pattern

data class ParamRequest(
    val patternKey: String,
    val pattern: Pattern,
    val inputKey: String = patternKey,
    val callBack: (ResolvedRequest) -> Result<StatusGroup>,
)
