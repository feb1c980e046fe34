package io.ralraro.arazzo.internal.correlation

import io.ralraro.arazzo.internal.request.ResolvedRequest
import kotlin.Result

/**
 * Each callback receives a resolved request and returns its outcome wrapped in Result.
 */
internal data class RequestEntry(val callBacks: List<(ResolvedRequest) -> Result<CallbackResult>>, val lastIdentifier: String)
