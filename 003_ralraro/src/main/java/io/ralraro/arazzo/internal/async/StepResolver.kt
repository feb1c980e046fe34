/*
 * Resolves Arazzo steps to operations in the API specs they reference, and loads one resolver per
 * referenced OpenAPI or AsyncAPI file. Each resolver exposes its API name, URL, server and
 * headers. Its resolve method chooses between the two lookups, and prepare returns partitioned
 * scenarios for a criterion.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.core.pattern.ContractException
import java.io.File
import kotlin.io.resolveSibling

sealed interface StepResolver<Step: ArazzoStep, T> {
    val apiName: String
    val apiUrl: String
    fun runner(): ExtractedServer
    fun headers(): List<Pair<String?, String>>
    fun matches(step: StepObject): Boolean
    fun resolveByOperationId(operationId: String, step: Step): T
    fun resolveByPath(path: String, step: Step): T
    fun prepare(step: Step, criterion: Criterion): PartitionedScenarios<T>

    fun resolve(step: Step): T {
        val operationId = step.operationId

        // An operationId wins even when a path is also present; the path is tried only when there
        // is no operationId.
        if (operationId != null) {
            return resolveByOperationId(operationId, step)
        }

        val path = step.operationPath()
        if (path != null) {
            return resolveByPath(path, step)
        }

        throw ContractException("No scenario found for step: ${step.stepId}, please provide an operationId or pathToOperation", step.stepId)
    }

    companion object ScenarioLoader {
        fun load(arazzoFile: File, arazzoObject: ArazzoObject): List<StepResolver<*, *>> {
            return arazzoObject.sourceDescriptions
                .filter { it.type != SourceDescriptionType.Arazzo }
                .mapNotNull { sourceDescription ->
                    val specFile = arazzoFile.canonicalFile.resolveSibling(sourceDescription.url)
                    if (!specFile.exists()) {
                        throw ContractException("Didn't find referenced Spec file ${sourceDescription.url}", specFile.canonicalPath)
                    }

                    when(sourceDescription.type) {
                        SourceDescriptionType.OpenApi -> OpenApiData.fromFile(sourceDescription.name, specFile)
                        SourceDescriptionType.AsyncApi -> AsyncApiData.fromFile(sourceDescription.name, specFile)
                        else -> null
                    }
                }
        }
    }
}
