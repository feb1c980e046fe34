/*
 * Pairs a parsed specification with its source file and connection string, as either an OpenAPI
 * feature or an AsyncAPI specification. The sealed interface lets callers match exhaustively on
 * these two kinds.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.core.api.AsyncSpecificationAPI
import io.ralraro.core.Feature
import java.io.File

sealed interface ParsedSpecData {
    val specFile: File
    val connection: String

    data class OpenApiData(
        val feature: Feature,
        override val connection: String,
        override val specFile: File
    ): ParsedSpecData

    data class AsyncApiData(
        val specification: AsyncSpecificationAPI,
        override val connection: String,
        override val specFile: File
    ): ParsedSpecData
}
