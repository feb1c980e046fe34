/*
 * Result of a flow conversion: the spec's target file, the Start node's input as a Value, optional
 * settings, the assembled document and the workflow output selections.
 */
package io.ralraro.arazzo.internal.action

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.dto.WorkflowOutputSelection
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.core.value.Value
import java.io.File

data class FlowToSpecConversion(
    val specFile: File,
    val inputJson: Value,
    val settings: ArazzoSettings?,
    val specification: ArazzoObject,
    val workflowOutputSelections: List<WorkflowOutputSelection>,
)
