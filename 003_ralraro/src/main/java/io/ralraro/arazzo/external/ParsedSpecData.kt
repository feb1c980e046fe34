/*
 * Holds one parsed API specification, either an OpenAPI feature or an AsyncAPI specification, with
 * its connection string and source file.
 */
package io.ralraro.arazzo.external

import io.ralraro.async.api.AsyncSpecificationAPI
import io.ralraro.core.Feature
import java.io.File

/**
 * Because the interface is sealed, a when over it needs only the two cases below.
 */
sealed interface ParsedSpecData {
    val connection: String
    val specFile: File

    data class OpenApiData(
        val feature: Feature,
        override val connection: String,
        override val specFile: File,
    ) : ParsedSpecData

    data class AsyncApiData(
        val specification: AsyncSpecificationAPI,
        override val connection: String,
        override val specFile: File,
    ) : ParsedSpecData
}
