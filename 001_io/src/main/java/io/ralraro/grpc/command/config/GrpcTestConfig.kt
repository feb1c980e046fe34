/*
 * Holds the gRPC test settings for a spec, built by converting a plain map with a Kotlin-aware
 * Jackson mapper. fromRalraroConfig takes the protobuf test section for a spec file from the
 * Ralraro config, and fromMap converts a map it is given. Both log any conversion failure and
 * rethrow it as a ContractException.
 */
package io.ralraro.grpc.command.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.grpc.support.logWarning
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * Unknown keys are skipped. When importPaths or protocVersion are absent, they fall back to the
 * IMPORT_PATHS and PROTOC_VERSION flags, and requestTimeout falls back to 5000.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GrpcTestConfig(
    @JsonProperty("host") val host: String,
    @JsonProperty("port") val port: Int,
    @JsonProperty("importPaths") override val importPaths: List<String> = Flags.getCommaSeparatedList("IMPORT_PATHS") ?: emptyList(),
    @JsonProperty("protocVersion") override val protocVersion: String? = Flags.getStringValue("PROTOC_VERSION"),
    @JsonProperty("requestTimeout") val requestTimeout: Long? = 5000,
) : GrpcConfig {
    companion object {
        fun fromRalraroConfig(config: RalraroConfig, specFile: String): GrpcTestConfig {
            // With no matching test section the map is empty, so the missing host makes conversion
            // fail.
            val testConfig =
                config.testConfigFor(File(specFile), SpecType.PROTOBUF)?.resolvedConfig() ?: emptyMap()
            try {
                return ObjectMapper().registerKotlinModule().convertValue(testConfig, GrpcTestConfig::class.java)
            } catch (e: Throwable) {
                val message =
                    "Failed to parse gRPC test configuration for spec '$specFile' from the Ralraro configuration. ${e.message}"
                logWarning(message)
                throw ContractException(message)
            }
        }

        fun fromMap(map: Map<String, Any?>): GrpcTestConfig {
            try {
                return ObjectMapper().registerKotlinModule().convertValue(map, GrpcTestConfig::class.java)
            } catch (e: Throwable) {
                val message =
                    "Failed to parse gRPC test configuration from the Ralraro configuration. ${e.message}"
                logWarning(message)
                throw ContractException(message)
            }
        }
    }
}
