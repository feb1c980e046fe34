/*
 * Bundles a spec identifier, its ActionGroup, its ArazzoSpecLoader and an optional display name
 * for one report source.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader

data class ArazzoReportSpecSource(
    val specId: String,
    val feature: ActionGroup,
    val specDisplayName: String? = null,
    val specification: ArazzoSpecLoader
)
