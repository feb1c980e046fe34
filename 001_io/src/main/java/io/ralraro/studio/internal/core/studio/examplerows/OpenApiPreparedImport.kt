/*
 * Pairs an inline OpenAPI example create request with the physical mutations planned alongside it,
 * as the prepared form of an import.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.studio.internal.core.studio.example.mapping.OpenApiInlineExampleCreateRequest
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation

data class OpenApiPreparedImport(
    val request: OpenApiInlineExampleCreateRequest,
    val physicalMutations: List<PlannedPhysicalMutation>
)
