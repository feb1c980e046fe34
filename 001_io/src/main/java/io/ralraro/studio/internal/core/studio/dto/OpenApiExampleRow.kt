/*
 * Holds one serializable row of OpenAPI example data, keyed by path, method, response status and
 * content types, along with per-column span counts, show flags, the example descriptor and its
 * validation outcome.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, every field without a default must be present,
 * including all span and show fields, isDiscriminatorBased and isMainRow; missing optional fields
 * take their defaults, such as pathColSpan 3, methodColSpan 1, an empty errorList and a null
 * isPartial.
 */
@Serializable
data class OpenApiExampleRow(
    val id: String,
    val key: String,
    val rawPath: String,
    val path: String,
    val method: String,
    val responseStatusCode: String,
    val reqContentType: String? = null,
    val resContentType: String? = null,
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
    val example: ExampleDescriptorDto? = null,
    val errorMessage: String? = null,
    val errorList: List<OpenApiExampleValidationIssue> = emptyList(),
    val isPartialFailure: Boolean = false,
    val isValid: Boolean = false,
    val isDiscriminatorBased: Boolean,
    val isMainRow: Boolean,
    val pathColSpan: Int = 3,
    val methodColSpan: Int = 1,
    val isPartial: Boolean? = null,
    val isBlocked: Boolean = false
)
