/*
 * Finds which loaded API source a step belongs to. An operationId with no source prefix is bound
 * to the only non-Arazzo source name, and any other step falls back to the first adapter whose
 * appliesTo accepts it.
 */
@file:JvmName("StepObjectKt")

package io.ralraro.arazzo.internal.parser.models.step

import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.arazzo.internal.step.SourceAdapter
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.core.pattern.ContractException

internal fun resolveStepApiData(stepId: String, operationId: String?, arazzoObject: ArazzoObject, apiData: List<SourceAdapter<*, *>>, step: StepObject): SourceAdapter<*, *> {
    val sourceDescriptionNames = arazzoObject.sourceDescriptions
        .filterNot { it.type == SourceDescriptionType.Arazzo }
        .map { it.name }

    // An operationId without a source prefix is only unambiguous when exactly one non-Arazzo source exists
    if (operationId != null && ArazzoWorkflowUtils.toExpressionName(operationId).split(".").count() == 1) {
        // For example, with two non-Arazzo sources and an unprefixed operationId, singleOrNull
        // returns null and the step is rejected; if the named adapter appears zero or several
        // times in apiData, the next line throws instead.
        val sourceApiName = sourceDescriptionNames.singleOrNull() ?: throw ContractException("Ambiguous operationId '$operationId'. Use \$sourceDescriptions.<name>.<operationId> when more than one sourceDescription exists.", stepId)
        return apiData.singleOrNull { it.apiName == sourceApiName } ?: throw ContractException("No matching API found for step: $stepId")
    }

    val matchingApiData = apiData.find { it.appliesTo(step) } ?: throw ContractException("No matching API found for step: $stepId")
    return matchingApiData
}
