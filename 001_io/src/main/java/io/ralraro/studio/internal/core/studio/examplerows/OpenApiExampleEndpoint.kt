/*
 * Holds one example row's endpoint identity (path, method, status and content types) along with
 * its match outcome and failure details.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.core.MatchFailureDetails
import io.ralraro.core.examples.preprocessor.PreProcessorAttributes

/**
 * Only path, rawPath, method, responseStatus and isDiscriminatorBased are required; every other
 * field defaults to null, false or empty.
 */
data class OpenApiExampleEndpoint(
    val path: String,
    val rawPath: String,
    val method: String,
    val responseStatus: Int,
    val reqContentType: String? = null,
    val resContentType: String? = null,
    val exampleMatch: ExampleMatch? = null,
    val exampleMismatchReason: String? = null,
    val isPartialFailure: Boolean = false,
    val isDiscriminatorBased: Boolean,
    val failureDetails: List<MatchFailureDetails> = emptyList(),
    val isPartial: Boolean? = null,
    val isBlocked: Boolean = false,
    val preProcessAttributes: PreProcessorAttributes? = null
)
