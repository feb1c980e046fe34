package io.ralraro.studio.internal.core.studio.config

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import java.io.File

/**
 * An AsyncAPI specification mocked by the studio. With inMemoryBroker an in-memory broker of
 * brokerType (Kafka when null) is started on port and its traffic logged; otherwise the mock uses the
 * brokers the spec names.
 */
data class AsyncApiMockServer(
    override val contractFile: File,
    override val port: Int,
    val inMemoryBroker: Boolean = false,
    val brokerType: String? = null,
) : StudioApiConfig {
    fun specFile(): File = contractFile

    fun isLoggingEnabled(): Boolean = inMemoryBroker

    fun protocolName(): String? = brokerType?.takeIf { it.isNotBlank() }

    override fun getContractFiles(config: RalraroConfig): List<File> = listOf(contractFile)

    override fun getStubFiles(config: RalraroConfig): List<File> = emptyList()

    /** One representation per channel and action the mock serves, as mock events name them. */
    override fun getRepresentations(): List<DataRepresentation> {
        val spec = AsyncSpec.createSpec(SpecExecutionInfo.from(contractFile), ExecutionMode.MOCK)
        val resolver = spec.createResolver(spec.schemaResolver.buildPatterns())
        return spec.loadOperations(resolver).flatMap { it.operations }.map { operation ->
            DataRepresentation.AsyncApiDataRepresentation(operation.topic, AsyncActionType.from(operation.action, ExecutionMode.MOCK).value)
        }.distinct()
    }
}
