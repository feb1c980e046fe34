/*
 * Pairs a spec file string with an operation name for kotlinx.serialization.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class AsyncExamplesGenerateRequest(
    val specFile: String,
    val operationName: String
)
