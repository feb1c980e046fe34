/*
 * Holds one request content type's count and its status groups, keyed by string.
 */
package io.ralraro.studio.internal.core.studio.examplerows

internal data class OpenApiRequestContentTypeGroup(
    val count: Int,
    val statuses: Map<String, StatusGroup>
)
