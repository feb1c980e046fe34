package io.ralraro.studio.internal.core.studio.config

import io.ralraro.arazzo.external.parseArazzoFromFile
import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFilePath
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import java.io.File

/**
 * An Arazzo workflow file mocked on port; servers maps a source description name to the base URL
 * its steps call.
 */
data class RestApiConfig(
    override val contractFile: File,
    override val port: Int,
    val servers: Map<String, String> = emptyMap(),
) : StudioApiConfig {
    fun specFile(): File = contractFile

    /** The ralraro config file of the folder the workflow was opened from. */
    fun ralraroConfigFile(): String = getConfigFilePath()

    override fun getContractFiles(config: RalraroConfig): List<File> = listOf(contractFile)

    override fun getStubFiles(config: RalraroConfig): List<File> = emptyList()

    /** One representation per step of every workflow in the file. */
    override fun getRepresentations(): List<DataRepresentation> =
        parseArazzoFromFile(contractFile).flatMap { workflow ->
            workflow.steps.map { step -> DataRepresentation.ArazzoApiDataRepresentation(workflow.workflowId, step.stepId) }
        }
}
