/*
 * Pairs an OpenApiExampleLocation with the NodeMove entry that contributes to it.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.document.edit.NodeMove

internal data class OpenApiNamedExampleContributor(
    val location: OpenApiExampleLocation,
    val entry: NodeMove,
)
