/*
 * Resolves the settings for a GraphQL test run: target host and port, which specification files to
 * test, the loaded configuration and the insights report options. Values can be given directly or
 * copied from a thread-local holder through the secondary constructor. The configuration file is
 * loaded once at construction, and host, port and contract paths are all resolved against it.
 * Explicit values act as fallbacks beneath the per-specification endpoints from the configuration.
 */
package io.ralraro.graphql.report

import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.orDefault
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.graphql.files.config.ServiceEndpoint
import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.reporter.commands.InsightsReportOptions
import java.io.File

data class GraphQLTestSettings(
    private val port: Int? = null,
    private val host: String? = null,
    private val contractPaths: List<String>? = null,
    private val ralraroConfigFilePath: File? = null,
    val insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff().also { it.validate() }
) {
    // Every field is read from the holder's current value; if the holder yields null, the fields
    // stay null and the insights options fall back to freshly sniffed ones.
    constructor(settings: ThreadLocal<GraphQLTestSettings>) : this(
        port = settings.get()?.port,
        host = settings.get()?.host,
        contractPaths = settings.get()?.contractPaths,
        ralraroConfigFilePath = settings.get()?.ralraroConfigFilePath,
        insightsReportOptions = settings.get()?.insightsReportOptions ?: InsightsReportOptions.sniff().also { it.validate() }
    )

    // An explicitly supplied file is used by its canonical path; otherwise the default lookup
    // decides which configuration file is used.
    private val configFilePath: String = ralraroConfigFilePath?.canonicalPath ?: getConfigFilePath()

    // The second argument tells the loader whether the file was supplied explicitly; orDefault
    // handles the case where no configuration could be loaded.
    val ralraroConfig: RalraroConfig = orDefault(loadRalraroConfigOrNull(configFilePath, ralraroConfigFilePath != null))

    fun hostFor(path: String): String {
        // Any exception from the endpoint lookup is swallowed and treated as no endpoint.
        // Precedence is the configured endpoint, then the explicit host, then localhost.
        val source = runCatching { ServiceEndpoint.forSpecification(ralraroConfig, path) }.getOrNull()
        return source?.host ?: host ?: DEFAULT_HOST
    }

    fun portFor(path: String): Int {
        // Resolved independently of the host, so a configured endpoint with only a port, e.g.
        // 9000, combined with no explicit host gives localhost:9000.
        val source = runCatching { ServiceEndpoint.forSpecification(ralraroConfig, path) }.getOrNull()
        return source?.port ?: port ?: DEFAULT_PORT
    }

    fun resolveContractPaths(): List<ContractPathData> {
        // An explicit path list wins only if something survives filtering; otherwise the test
        // contracts listed in the configuration file are used, limited to GraphQL files.
        return filteredContractPaths()
            ?: contractFilePathsFrom(configFilePath, WorkingDirectory().path, filterInSources = ::filterValidTestContracts)
    }

    private fun filteredContractPaths(): List<ContractPathData>? {
        val validPaths = contractPaths
            ?.filter { it.isNotBlank() }
            ?.filter { isGraphQlFile(File(it)) }
            ?.map { ContractPathData("", it) }
            ?.ifEmpty { null }
        return validPaths
    }

    companion object {
        private const val DEFAULT_HOST = "localhost"
        private const val DEFAULT_PORT = 8080

        /**
         * Only test contracts are considered, and entries that are not GraphQL files are dropped.
         */
        private fun filterValidTestContracts(source: ContractSource): List<ContractSourceEntry> {
            return source.testContracts.filter { contractPath -> isGraphQlFile(contractPath.path) }
        }
    }
}
