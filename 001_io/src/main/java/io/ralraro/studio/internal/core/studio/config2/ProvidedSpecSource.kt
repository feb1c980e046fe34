/*
 * Names the two sources of a provided spec: a plain ProvidedSpec, or an Arazzo workflow file
 * paired with its settings.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import java.io.File

sealed interface ProvidedSpecSource {
    data class Common(val spec: ProvidedSpec): ProvidedSpecSource
    data class Arazzo(val workflowFile: File, val settings: ArazzoSettings): ProvidedSpecSource
}
