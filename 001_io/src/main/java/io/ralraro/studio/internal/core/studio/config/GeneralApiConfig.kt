package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.stub.FeatureStubsResult
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import java.io.File

/**
 * An OpenAPI specification mocked on port; its stubs are the external examples beside it.
 */
data class GeneralApiConfig(
    override val contractFile: File,
    override val port: Int,
) : StudioApiConfig {
    override fun getContractFiles(config: RalraroConfig): List<File> = listOf(contractFile)

    override fun getStubFiles(config: RalraroConfig): List<File> = ExampleModule(config).getCandidateExampleFiles(contractFile)

    /**
     * One representation per operation response of the spec (path, method, status and content
     * types), in scenario order.
     */
    override fun getRepresentations(): List<DataRepresentation> =
        parseContractFileToFeature(contractFile, lenientMode = true).scenarios.map { scenario ->
            DataRepresentation.from(scenario.path, scenario.method, scenario.status, scenario.requestContentType, scenario.responseContentType)
        }.distinct()

    /**
     * The spec with its external examples as stubs, or a failure naming the spec when it cannot be
     * loaded. Examples that cannot be read are skipped.
     */
    fun loadStubFeatures(config: RalraroConfig): List<FeatureStubsResult> {
        return try {
            val feature = parseContractFileToFeature(contractFile, ralraroConfig = config)
            val stubs = ExampleModule(config).getExamplesFor(contractFile, strict = false).map { it.scenarioStub }
            listOf(FeatureStubsResult.Success(feature, stubs))
        } catch (e: Throwable) {
            listOf(FeatureStubsResult.Failure(contractFile.path, exceptionCauseMessage(e)))
        }
    }
}
