/*
 * Holds the indexed nodes as a flat list alongside a map that groups nodes by kind.
 */
package io.ralraro.linter.internal.entries

import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind

internal data class OpenApiNodeIndex(
    val nodes: List<IndexedOpenApiNode>,
    val nodesByKind: Map<OpenApiNodeKind, List<IndexedOpenApiNode>>
)
