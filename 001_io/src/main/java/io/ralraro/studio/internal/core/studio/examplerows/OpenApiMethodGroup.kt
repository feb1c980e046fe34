/*
 * Holds one method's count and its request content-type groups, keyed by string.
 */
package io.ralraro.studio.internal.core.studio.examplerows

internal data class OpenApiMethodGroup(
    val count: Int,
    val reqContentTypes: Map<String, OpenApiRequestContentTypeGroup>
)
