/*
 * Holds one row of an OpenAPI examples table: the path, method, request and response content types
 * and status, the span counts and show flags for each of those cells, and the example's match,
 * mismatch and blocking state. Several defaults are computed from earlier parameters: isValid
 * needs a match with no mismatch reason, and isMainRow is true when any show flag is set.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes

/**
 * Defaults are computed only when the caller leaves them out, so an explicit isValid or uniqueKey
 * can disagree with the other fields. String templates print null as "null": path "/pets", method
 * "GET", no request type, status "200" and "application/json" give the key
 * "/pets_GET_null_200_application/json".
 */
data class OpenApiExampleRowProjection(
    val rawPath: String,
    val path: String,
    val method: String,
    val responseStatus: String,
    val reqContentType: String?,
    val resContentType: String?,
    val pathSpan: Int,
    val methodSpan: Int,
    val reqContentTypeSpan: Int,
    val statusSpan: Int,
    val resContentTypeSpan: Int,
    val showPath: Boolean,
    val showMethod: Boolean,
    val showReqContentType: Boolean,
    val showStatus: Boolean,
    val showResContentType: Boolean,
    val exampleMatch: ExampleMatch? = null,
    val exampleMismatchReason: String? = null,
    val isPartialFailure: Boolean = false,
    val isValid: Boolean = exampleMatch != null && exampleMismatchReason == null,
    val uniqueKey: String = "${path}_${method}_${reqContentType}_${responseStatus}_${resContentType}",
    val isDiscriminatorBased: Boolean,
    val isMainRow: Boolean = showPath || showMethod || showReqContentType || showStatus || showResContentType,
    val isSchemaBased: Boolean = false,
    val pathColSpan: Int = 3,
    val methodColSpan: Int = 1,
    val failureDetails: List<MatchFailureDetails> = emptyList(),
    val isPartial: Boolean? = null,
    val isBlocked: Boolean = false,
    val preProcessAttributes: PreProcessorAttributes? = null,
)
