package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.Result
import kotlinx.serialization.Serializable

/** Why a run could not start or could not run its tests: errors in the specification or examples, or unmet criteria. */
@Serializable
data class PrerequisiteErrorEvent(
    val title: String? = null,
    val message: String? = null,
    val summary: String? = null,
    val details: String? = null,
    val error: String? = null,
) {
    companion object {
        /** Null when every specification's examples are valid; otherwise the failures, one block per specification. */
        fun fromTestExampleErrors(resultsBySpecFile: Map<String, Result>): PrerequisiteErrorEvent? {
            val failures = resultsBySpecFile.filterValues { it is Result.Failure }
            if (failures.isEmpty()) return null
            return PrerequisiteErrorEvent(
                title = "Tests could not run due to errors in specification or example(s)",
                summary = failures.entries.joinToString(separator = "\n\n") { (specFile, result) -> "$specFile\n${result.reportString()}" },
            )
        }
    }
}
