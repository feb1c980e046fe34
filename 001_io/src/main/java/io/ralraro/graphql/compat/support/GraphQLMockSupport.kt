package io.ralraro.graphql.compat.support

import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.utilities.contractSourcesFrom
import java.io.File
import java.net.URI

/** Paths of the project's contract files. */
object ProjectPaths {
    object ContractFiles {
        /** The config file of the project in the working directory. */
        fun ralraroConfigFilePath(): String = getConfigFilePath()
    }
}

/** Defaults of the GraphQL mock. */
object GraphQLReportDirs {
    /** The project's config, or the default config when there is none. */
    fun defaultRalraroConfig(): RalraroConfig = loadRalraroConfigIfAvailableElseDefault(null)
}

/**
 * Where the config file says the mock of a specification listens: the base URL (or port) of the
 * mock entry naming that specification.
 */
class StubEndpoint(private val host: String?, private val port: Int?) {
    fun host(): String? = host

    fun port(): Int? = port

    object Loader {
        fun load(ralraroConfig: RalraroConfig, specificationPath: String): StubEndpoint? {
            val specFile = File(specificationPath).canonicalFile
            val entry = contractSourcesFrom(ralraroConfig).flatMap { it.stubContracts }.firstOrNull { entry ->
                (entry.baseUrl != null || entry.port != null) &&
                    (File(entry.path).canonicalFile == specFile || specFile.toPath().endsWith(entry.path))
            } ?: return null
            val uri = entry.baseUrl?.let { URI(it) }
            return StubEndpoint(uri?.host, uri?.port?.takeIf { it > 0 } ?: entry.port)
        }
    }
}
