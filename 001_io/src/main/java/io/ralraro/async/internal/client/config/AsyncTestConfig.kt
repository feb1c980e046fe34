/*
 * Builds the async test settings for one AsyncAPI spec from the Ralraro configuration. Both `from`
 * overloads look up the spec's test config and convert its resolved map into an AsyncTestConfigDTO
 * through one shared Jackson mapper. They then attach servers resolved by
 * AsyncServerConfigResolver. The File overload keeps only client server entries and turns any
 * failure into a logged ContractException. The AsyncSpec overload lets errors propagate as thrown.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

data class AsyncTestConfig(
    val replyTimeout: Long = System.getProperty("RALRARO_ASYNC_REPLY_TIMEOUT")?.toLongOrNull() ?: 10000L,
    val subscriberReadinessWaitTime: Long = System.getProperty("RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY")?.toLongOrNull() ?: 0L,
    val servers: List<AsyncClientServerConfig> = emptyList(),
    val schemaRegistryProps: SchemaRegistryProps? = null
) {
    companion object {
        private val mapper = ObjectMapper().registerKotlinModule()

        fun from(
            ralraroConfig: RalraroConfig,
            specFile: File
        ): AsyncTestConfig {
            return try {
                val specConfig = ralraroConfig.testConfigFor(specFile, SpecType.ASYNCAPI)
                // When no spec config exists, an empty map is converted, so every DTO default
                // applies.
                val configData: Map<String, Any?> = specConfig?.resolvedConfig() ?: emptyMap()
                val dto = readConfigDTO(configData).getOrThrow()
                dto.toAsyncTestConfig(AsyncServerConfigResolver.extractServers(specConfig, ralraroConfig.version).filterIsInstance<AsyncClientServerConfig>())
            } catch (e: Throwable) {
                val message = "Failed to parse async test configuration for spec '${specFile.path}' from the Ralraro configuration. ${e.message}"
                consoleLogWithTag(message)
                throw ContractException(message)
            }
        }

        fun from(
            ralraroConfig: RalraroConfig,
            specification: AsyncSpec
        ): AsyncTestConfig {
            val specConfig = ralraroConfig.testConfigFor(specification.specFile, SpecType.ASYNCAPI)
            val configData: Map<String, Any?> = specConfig?.resolvedConfig() ?: emptyMap()
            val dto = readConfigDTO(configData).getOrThrow()
            // Here servers come from resolve, which also receives the spec itself, and no
            // exception is wrapped.
            return dto.toAsyncTestConfig(AsyncServerConfigResolver.resolve(specConfig, ralraroConfig.version, specification))
        }

        internal fun readConfigDTO(data: Map<String, Any?>): Result<AsyncTestConfigDTO> {
            // Conversion failures are held in the Result instead of thrown; both callers unwrap it
            // with getOrThrow.
            return runCatching { mapper.convertValue(data, AsyncTestConfigDTO::class.java) }
        }
    }
}
