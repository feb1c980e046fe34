/*
 * Groups an inline example source handle with its operation selection and example source surface.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.examplerows.ExampleSource

internal data class OpenApiInlineExampleSourceContext(
    val handle: ExampleSource.InlineSource,
    val selection: OperationSelection,
    val surface: OpenApiExampleSourceSurface
)
