/*
 * Settings for gRPC contract tests. The configuration is loaded when the object is built, with any
 * extra example directories added to it. Each per-spec getter looks first at the configuration
 * entry for that spec file, then at the value passed in, then at a flag where one exists, and last
 * at a built-in default. A second constructor copies every field from a thread-local instance.
 */
package io.ralraro.grpc.junit

import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfigOrNull
import io.ralraro.core.orDefault
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.grpc.command.config.GrpcTestConfig
import io.ralraro.grpc.proto.isProtoFile
import io.ralraro.reporter.commands.InsightsReportOptions
import java.io.File

data class GrpcTestSettings(
    private val port: Int? = null,
    private val host: String? = null,
    private val protocVersion: String? = null,
    private val importPaths: List<String>? = null,
    private val examplesDirs: List<String>? = null,
    private val ralraroConfigFilePath: File? = null,
    private val requestTimeout: Long? = null,
    private val contractPaths: List<String>? = null,
    val insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff().also { it.validate() },
) {
    // An explicit file wins and is made canonical; otherwise getConfigFilePath chooses the path.
    val effectiveConfigFilePath: String = ralraroConfigFilePath?.canonicalPath ?: getConfigFilePath()
    // The boolean tells the loader whether the path was given explicitly. examplesDirs is a
    // constructor property, so it is already set when adjustExamples runs here.
    val ralraroConfig = orDefault(loadRalraroConfigOrNull(effectiveConfigFilePath, ralraroConfigFilePath != null)).adjustExamples()

    // If the thread-local is unset, get returns null, every field becomes null and the insights
    // options are sniffed afresh.
    constructor(settings: ThreadLocal<GrpcTestSettings>) : this(
        port = settings.get()?.port,
        host = settings.get()?.host,
        protocVersion = settings.get()?.protocVersion,
        importPaths = settings.get()?.importPaths,
        examplesDirs = settings.get()?.examplesDirs,
        ralraroConfigFilePath = settings.get()?.ralraroConfigFilePath,
        requestTimeout = settings.get()?.requestTimeout,
        contractPaths = settings.get()?.contractPaths,
        insightsReportOptions = settings.get()?.insightsReportOptions ?: InsightsReportOptions.sniff().also { it.validate() }
    )

    // A null or empty list leaves the configuration unchanged.
    fun RalraroConfig.adjustExamples(): RalraroConfig {
        return when {
            examplesDirs.isNullOrEmpty() -> this
            else -> plusExamples(examplesDirs)
        }
    }

    // Any exception from the configuration lookup is treated like a missing value. For example,
    // with no config entry, no host argument and no HOST flag, the result is localhost.
    fun getHostFor(specFilePath: String): String {
        return runCatching {
            GrpcTestConfig.fromRalraroConfig(ralraroConfig, specFilePath).host
        }.getOrNull() ?: host ?: Flags.getStringValue("HOST") ?: DEFAULT_HOST
    }

    // The fallback order matches getHostFor, ending at port 0 when nothing is set.
    fun getPortFor(specFilePath: String): Int {
        return runCatching {
            GrpcTestConfig.fromRalraroConfig(ralraroConfig, specFilePath).port
        }.getOrNull() ?: port ?: Flags.getIntValue("PORT") ?: DEFAULT_PORT
    }

    // Returns null instead of throwing when no usable configuration entry exists for the spec.
    fun getGrpcConfigFor(specFilePath: String): GrpcTestConfig? {
        return runCatching {
            GrpcTestConfig.fromRalraroConfig(ralraroConfig, specFilePath)
        }.getOrNull()
    }

    fun getGrpcTestSpecPaths(): List<ContractPathData> {
        // Paths given on the command line win; otherwise only proto files among the test contracts are picked up
        if (!contractPaths.isNullOrEmpty()) return contractPaths.map { ContractPathData("", it) }
        return contractFilePathsFrom(effectiveConfigFilePath, WorkingDirectory().path) { source ->
            source.testContracts.filter { it.path.isProtoFile() }
        }
    }

    // No flag is consulted here, so the order is config entry, then the constructor value, then
    // 5000.
    fun getRequestTimeoutFor(specFilePath: String): Long {
        return runCatching {
            GrpcTestConfig.fromRalraroConfig(ralraroConfig, specFilePath).requestTimeout
        }.getOrNull() ?: requestTimeout ?: DEFAULT_REQUEST_TIMEOUT
    }

    companion object {
        private const val DEFAULT_HOST = "localhost"
        private const val DEFAULT_PORT = 0
        private const val DEFAULT_REQUEST_TIMEOUT = 5000L
    }
}
