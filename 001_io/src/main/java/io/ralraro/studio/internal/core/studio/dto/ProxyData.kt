package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse

/**
 * One exchange seen by the studio proxy. The original path is the request's own path; the
 * content types come from the request and response headers.
 */
data class ProxyData(
    val path: String,
    val method: String,
    val status: Int,
    val request: HttpRequest,
    val response: HttpResponse,
    val kind: TrafficKind = TrafficKind.PROXY,
) {
    val originalPath: String get() = request.path ?: path
    val requestContentType: String? get() = request.contentType()
    val responseContentType: String? get() = response.contentType()
}
