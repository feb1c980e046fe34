package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.util.SpecType2

internal object AssociatedArtifactConventions {
    /**
     * One spec type can match several conventions; OpenAPI matches examples, dictionary and
     * overlay. Only the examples convention is a DIRECTORY, for the "_examples" sibling folder.
     * ARAZZO matches just the input file, and ASYNC_API has no dictionary.
     */
    val conventions = listOf(
        AssociatedArtifactConvention(
            applicableTo = setOf(
                SpecType2.OPENAPI,
                SpecType2.ASYNC_API,
                SpecType2.SOAP,
            ),
            kind = RenamePathKind.DIRECTORY,
            reason = RenameReason.ASSOCIATED_EXAMPLES,
            naming = ArtifactNaming.EXAMPLES_DIRECTORY,
        ),
        AssociatedArtifactConvention(
            applicableTo = setOf(
                SpecType2.OPENAPI,
                SpecType2.SOAP,
            ),
            kind = RenamePathKind.FILE,
            reason = RenameReason.ASSOCIATED_DICTIONARY,
            naming = ArtifactNaming.DICTIONARY,
        ),
        AssociatedArtifactConvention(
            applicableTo = setOf(
                SpecType2.OPENAPI,
                SpecType2.ASYNC_API,
            ),
            kind = RenamePathKind.FILE,
            reason = RenameReason.ASSOCIATED_OVERLAY,
            naming = ArtifactNaming.OVERLAY,
        ),
        AssociatedArtifactConvention(
            applicableTo = setOf(SpecType2.ARAZZO),
            kind = RenamePathKind.FILE,
            reason = RenameReason.ASSOCIATED_ARAZZO_INPUTS,
            naming = ArtifactNaming.ARAZZO_INPUTS,
        ),
    )
}
