/*
 * Holds gRPC mock settings and builds them from explicit values, from environment flags, or from
 * the stub entry of a Ralraro configuration for a spec. Jackson maps resolved config maps onto the
 * data classes, and conversion failures become ContractException.
 */
package io.ralraro.grpc.command.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.RalraroSpecConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * Unknown keys are ignored; missing keys take the constructor defaults, which read the
 * IMPORT_PATHS and PROTOC_VERSION flags each time an instance is built.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class GrpcMockConfig(
    @JsonProperty("port") val port: Int? = null,
    @JsonProperty("importPaths") override val importPaths: List<String> = Flags.getCommaSeparatedList("IMPORT_PATHS") ?: emptyList(),
    @JsonProperty("protocVersion") override val protocVersion: String? = Flags.getStringValue("PROTOC_VERSION"),
) : GrpcConfig {
    companion object {
        fun create(
            port: Int?,
            importPaths: List<String>?,
            protocVersion: String?
        ): GrpcMockConfig {
            // Flag paths come first, followed by the given ones; duplicates are kept.
            val finalImportPaths = (Flags.getCommaSeparatedList("IMPORT_PATHS") ?: emptyList()) + (importPaths ?: emptyList())
            val finalProtocVersion = protocVersion ?: Flags.getStringValue("PROTOC_VERSION")
            return GrpcMockConfig(port = port, importPaths = finalImportPaths, protocVersion = finalProtocVersion)
        }

        fun loadFromRalraroConfig(ralraroConfig: RalraroConfig, specPath: String): GrpcMockConfig {
            val specConfig: RalraroSpecConfig? = ralraroConfig.stubConfigFor(File(specPath), SpecType.PROTOBUF)
            // A spec without a stub config is converted from an empty map, which yields all
            // defaults with a null port.
            val resolved = (specConfig?.resolvedConfig() ?: emptyMap<String, Any?>())
            return try {
                ObjectMapper().registerKotlinModule().convertValue(resolved, GrpcMockConfig::class.java)!!
            } catch (throwable: Throwable) {
                throw ContractException("Failed to parse gRPC mock configuration for spec '$specPath' from the Ralraro configuration. ${throwable.message}")
            }
        }

        /**
         * Maps the given map onto GrpcTestConfig through the same Jackson setup; any failure is
         * rethrown as ContractException.
         */
        fun fromMap(value: Map<String, Any?>): GrpcTestConfig {
            return try {
                ObjectMapper().registerKotlinModule().convertValue(value, GrpcTestConfig::class.java)!!
            } catch (throwable: Throwable) {
                throw ContractException("Failed to parse gRPC mock configuration from the Ralraro configuration. ${throwable.message}")
            }
        }
    }
}
