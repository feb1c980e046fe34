package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.document.edit.NodeMove

/**
 * One named example entry found at an example location; field is the location's field.
 */
data class NamedExampleBinding(
    val location: OpenApiExampleLocation,
    val entry: NodeMove,
) {
    val field: ExampleField get() = location.field
}
