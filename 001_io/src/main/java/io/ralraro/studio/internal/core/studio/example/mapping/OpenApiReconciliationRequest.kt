/*
 * Groups an example name, its desired projection and its OpenAPI source surface.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

internal data class OpenApiReconciliationRequest(
    val exampleName: String,
    val desired: DesiredProjection,
    val surface: OpenApiExampleSourceSurface,
)
