/*
 * Bundles a requested inline example name, its desired projection and the surface to use.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

data class OpenApiInlineExampleCreateRequest(
    val requestedName: String,
    val desired: DesiredProjection,
    val surface: OpenApiExampleSourceSurface
)
