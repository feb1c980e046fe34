/*
 * Holds one response content type's count and the endpoints listed under it.
 */
package io.ralraro.studio.internal.core.studio.examplerows

internal data class OpenApiResponseContentTypeGroup(
    val count: Int,
    val endpoints: List<OpenApiExampleEndpoint>
)
