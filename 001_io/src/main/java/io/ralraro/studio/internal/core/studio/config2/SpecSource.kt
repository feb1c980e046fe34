/*
 * Names the two kinds of specification input: a consumed spec, or an Arazzo workflow file with its
 * settings.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import java.io.File

sealed interface SpecSource {
    data class Common(val spec: ConsumedSpec) : SpecSource

    data class Arazzo(
        val workflowFile: File,
        val settings: ArazzoSettings,
    ) : SpecSource
}
