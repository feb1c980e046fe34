/*
 * Holds one path's count and its method groups, keyed by string.
 */
package io.ralraro.studio.internal.core.studio.examplerows

internal data class OpenApiPathGroup(
    val count: Int,
    val methods: Map<String, OpenApiMethodGroup>
)
