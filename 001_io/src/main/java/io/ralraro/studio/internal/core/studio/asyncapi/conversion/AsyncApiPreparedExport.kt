/*
 * Holds one planned export: the inline example, the mode that decides whether prepareExports moves
 * it, and its file mutations.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.conversion

import io.ralraro.studio.internal.core.studio.dto.ExampleConversionMode
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation

data class AsyncApiPreparedExport(
    val mode: ExampleConversionMode,
    val handle: AsyncExample.InlineExample,
    val physicalMutations: List<PlannedPhysicalMutation>
)
