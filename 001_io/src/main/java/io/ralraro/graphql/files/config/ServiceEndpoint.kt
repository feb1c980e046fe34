package io.ralraro.graphql.files.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.utilities.contractSourcesFrom
import java.io.File
import java.net.URI

/**
 * Where the config file says the service of a test specification runs: the base URL of the test
 * entry naming that specification.
 */
data class ServiceEndpoint(val host: String?, val port: Int?) {
    companion object {
        fun forSpecification(ralraroConfig: RalraroConfig, specificationPath: String): ServiceEndpoint? {
            val specFile = File(specificationPath).canonicalFile
            val entry = contractSourcesFrom(ralraroConfig).flatMap { it.testContracts }.firstOrNull { entry ->
                entry.baseUrl != null && (File(entry.path).canonicalFile == specFile || specFile.path.endsWith(entry.path))
            } ?: return null
            val uri = URI(entry.baseUrl!!)
            return ServiceEndpoint(uri.host, uri.port.takeIf { it > 0 } ?: entry.port)
        }
    }
}
