/*
 * Holds the fixed table of artifact conventions. Each entry ties a naming pattern to the spec
 * types it applies to, whether the artifact is a file or a directory, and the rename reason to
 * report when it moves with its spec.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.util.SpecType

internal object AssociatedArtifactConventions {
    /**
     * Examples directories apply to OpenAPI, AsyncAPI and SOAP, dictionaries to OpenAPI and SOAP,
     * overlays to OpenAPI and AsyncAPI, and input files only to Arazzo; only examples is a
     * directory.
     */
    val conventions = listOf(
        AssociatedArtifactConvention(
            applicableTo = setOf(
                SpecType.OPENAPI,
                SpecType.ASYNC_API,
                SpecType.SOAP,
            ),
            kind = RenamePathKind.DIRECTORY,
            reason = RenameReason.ASSOCIATED_EXAMPLES,
            naming = ArtifactNaming.EXAMPLES_DIRECTORY,
        ),
        AssociatedArtifactConvention(
            applicableTo = setOf(
                SpecType.OPENAPI,
                SpecType.SOAP,
            ),
            kind = RenamePathKind.FILE,
            reason = RenameReason.ASSOCIATED_DICTIONARY,
            naming = ArtifactNaming.DICTIONARY,
        ),
        AssociatedArtifactConvention(
            applicableTo = setOf(
                SpecType.OPENAPI,
                SpecType.ASYNC_API,
            ),
            kind = RenamePathKind.FILE,
            reason = RenameReason.ASSOCIATED_OVERLAY,
            naming = ArtifactNaming.OVERLAY,
        ),
        AssociatedArtifactConvention(
            applicableTo = setOf(SpecType.ARAZZO),
            kind = RenamePathKind.FILE,
            reason = RenameReason.ASSOCIATED_ARAZZO_INPUTS,
            naming = ArtifactNaming.ARAZZO_INPUTS,
        ),
    )
}
