/*
 * Bundles a conversion mode, the inline example source it applies to, and the physical mutations
 * planned alongside it for export.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.studio.internal.core.studio.dto.ExampleConversionMode
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation

data class OpenApiPreparedExport(
    val mode: ExampleConversionMode,
    val handle: ExampleSource.InlineSource,
    val physicalMutations: List<PlannedPhysicalMutation>
)
