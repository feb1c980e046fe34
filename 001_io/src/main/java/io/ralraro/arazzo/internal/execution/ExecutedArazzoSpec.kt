/*
 * Groups, in one immutable data class, the spec and input files, the loaded specification, its
 * ActionGroup feature and settings, plus an id and display name for one executed spec.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import java.io.File

data
class ExecutedArazzoSpec(
    val id: String,
    val specFile: File,
    val inputFile: File,
    val displayName: String,
    val feature: ActionGroup,
    val specification: ArazzoSpecLoader,
    val settings: ArazzoSettings
)
