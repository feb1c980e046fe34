// Stand-in for the missing shared library: io.ralraro.test.reports.coverage.Endpoint (written from its callers).
package io.ralraro.test.reports.coverage

import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.OpenAPIOperation

/** An operation of a specification (path, method, status and content types) that coverage is counted for. */
data class Endpoint(
    val path: String,
    val method: String,
    val responseStatus: Int,
    val sourceRepository: String? = null,
    val specification: String? = null,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
    val soapAction: String? = null,
) {
    fun toOpenApiOperation(): APIOperation = OpenAPIOperation(path, method, requestContentType, responseStatus)
}
