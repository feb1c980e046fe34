/*
 * Common shape of an adapter over one referenced API description, carrying its name, source,
 * executor and headers. createAdapters reads an Arazzo document's source descriptions and skips
 * the Arazzo ones. It resolves each remaining URL beside the Arazzo file and builds the adapter
 * that matches the description's type.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.parser.models.ArazzoObject
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.core.pattern.ContractException
import java.io.File

sealed interface SourceAdapter<Step : ArazzoStep, T> {
    val apiName: String
    val apiSource: String
    /**
     * Defaults to apiSource unless an adapter overrides it.
     */
    val sourceLocation: String get() = apiSource

    fun appliesTo(step: StepObject): Boolean

    val executor: ExtractedServer

    /**
     * Uses the same executor as executor unless an adapter overrides it.
     */
    fun getDefaultExecutor(): ExtractedServer = executor

    val sourceHeaders: List<Pair<String, String>>

    companion object {
        fun createAdapters(
            arazzoFile: File,
            arazzo: ArazzoObject,
            settings: ArazzoSettings
        ): List<SourceAdapter<*, *>> {
            return arazzo.sourceDescriptions
                .filter { it.type != SourceDescriptionType.Arazzo }
                .mapNotNull { sourceDescription ->
                    val file = arazzoFile.canonicalFile.resolveSibling(sourceDescription.url)
                    // A missing file aborts the whole build, even for a type that would be dropped
                    // below.
                    if (!file.exists()) {
                        throw ContractException("Didn't find referenced Spec file ${sourceDescription.url}", file.canonicalPath)
                    }

                    // Types without an adapter yield null and mapNotNull drops them, so the list
                    // can be shorter than the descriptions.
                    when (sourceDescription.type) {
                        SourceDescriptionType.OpenApi -> OpenApiData.createFromFile(sourceDescription.name, file, settings)
                        SourceDescriptionType.AsyncApi -> AsyncApiData.create(sourceDescription.name, file, settings)
                        SourceDescriptionType.Protobuf -> GrpcData.fromFile(sourceDescription.name, file, settings)
                        SourceDescriptionType.Graphql -> GraphQLSource.create(sourceDescription.name, file, settings)
                        else -> null
                    }
                }
        }
    }
}
