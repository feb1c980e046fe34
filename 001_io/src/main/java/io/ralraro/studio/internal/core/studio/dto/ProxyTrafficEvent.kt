/*
 * Describes one proxied request and its response as a serializable event. The type field defaults
 * to a fixed tag, and several fields use underscore-prefixed serialized names.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProxyTrafficEvent(
    val type: String = "ProxyTrafficEvent",
    val path: String,
    val method: String,
    val response: Int,
    @SerialName("_originalPath") val originalPath: String,
    val requestContentType: String?,
    @SerialName("_responseContentType") val responseContentType: String?,
    @SerialName("_type") val kind: TrafficKind,
) {
    /**
     * Builds the event from ProxyData, leaving type at its default and mapping status onto
     * response; the other fields copy same-named values.
     */
    constructor(data: ProxyData) : this(
        path = data.path,
        method = data.method,
        response = data.status,
        originalPath = data.originalPath,
        requestContentType = data.requestContentType,
        responseContentType = data.responseContentType,
        kind = data.kind
    )
}
