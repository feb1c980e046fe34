/*
 * Pairs an operation selection with an example source surface as one resolved result.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

internal data class OpenApiInlineExampleSourceResolution(
    val selection: OperationSelection,
    val surface: OpenApiExampleSourceSurface
)
