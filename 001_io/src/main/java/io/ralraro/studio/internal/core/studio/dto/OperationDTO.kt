/*
 * Serializable record of one operation by path and method, holding its OpenAPI file as a string
 * path and optional serializable metadata.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.OperationMetadata
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class OperationDTO(
    val path: String,
    val method: String,
    val openApiFile: String,
    val metadata: SerializeAbleMetadata? = null
) {
    /**
     * Resolves the File to its canonical path and wraps non-null metadata; null metadata stays
     * null.
     */
    constructor(path: String, method: String, openApiFile: File, metadata: OperationMetadata? = null) : this(
        path, method, openApiFile.canonicalPath, metadata?.let { SerializeAbleMetadata(it) }
    )
}
