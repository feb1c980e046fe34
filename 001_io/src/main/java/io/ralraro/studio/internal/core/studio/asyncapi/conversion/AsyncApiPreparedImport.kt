/*
 * Holds one planned import: the inline-example create request and any file mutations that
 * prepareImports saves with it.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.conversion

import io.ralraro.studio.internal.core.studio.asyncapi.example.source.AsyncApiInlineExampleCreateRequest
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation

data class AsyncApiPreparedImport(
    val request: AsyncApiInlineExampleCreateRequest,
    val physicalMutations: List<PlannedPhysicalMutation>
)
