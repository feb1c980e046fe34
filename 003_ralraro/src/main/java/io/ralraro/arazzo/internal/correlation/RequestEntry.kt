package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.request.ResolvedRequest
import kotlin.Result

/**
 * Each callback receives a resolved request and returns the Mutation it produces wrapped in Result.
 */
data class RequestEntry(val callBacks: List<(ResolvedRequest) -> Result<Mutation>>, val lastIdentifier: String)
