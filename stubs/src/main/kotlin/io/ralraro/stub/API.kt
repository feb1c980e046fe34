// Stand-in for the missing shared library: io.ralraro.stub API, ContractStub, implicitContractDataDirs,
// implicitDirsForSpecifications (written from their callers).
package io.ralraro.stub

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.Feature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.consoleLog
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.mock.ScenarioStub
import io.ralraro.test.LegacyHttpClient
import java.io.Closeable
import java.io.File

/** A running mock that can be given examples at run time. */
interface ContractStub : Closeable {
    val client: LegacyHttpClient
    fun setExpectation(json: String)
    override fun close()
}

/** The example directory that goes with a specification: `<name>_examples` beside it. */
private fun implicitExamplesDir(specPath: String): File =
    File(specPath).absoluteFile.let { File(it.parentFile, "${it.nameWithoutExtension}_examples") }

/** The example directory of each specification path, whether it exists or not. */
fun implicitContractDataDirs(contractPaths: List<String>): List<String> =
    contractPaths.map { implicitExamplesDir(it).path }

/** The example directories of a specification that exist: `<name>_examples` beside it, then those the config names for its mocks. */
fun implicitDirsForSpecifications(specFile: File, ralraroConfig: RalraroConfig = RalraroConfig()): List<File> =
    (listOf(implicitExamplesDir(specFile.path)) + ralraroConfig.getStubExampleDirs(specFile).map { File(it) })
        .filter { it.isDirectory }
        .distinctBy { it.absoluteFile.normalize() }

object API {
    private val yamlMapper = ObjectMapper(YAMLFactory())

    /** True when the file is an OpenAPI (or Swagger) document, JSON or YAML. */
    fun isOpenAPI(path: String, logFailure: Boolean = true): Boolean {
        val file = File(path)
        if (file.extension.lowercase() !in setOf("yaml", "yml", "json") || !file.isFile) return false
        return try {
            val tree = yamlMapper.readTree(file)
            tree != null && (tree.has("openapi") || tree.has("swagger"))
        } catch (e: Exception) {
            if (logFailure) consoleLog("Could not read $path: ${e.message}")
            false
        }
    }

    /** Each directory given, with all the directories below it. */
    fun allDirsInTree(dataDirs: List<String>): List<File> =
        dataDirs.map { File(it) }.filter { it.isDirectory }.flatMap { dir -> dir.walkTopDown().filter { it.isDirectory }.toList() }

    /**
     * Starts a mock of the stub contracts named in the config file, with the examples found in
     * their `<name>_examples` directories, on localhost:9000. [timeoutMillis] bounds the wait for
     * the server to accept connections.
     */
    fun createStub(host: String = "localhost", port: Int = 9000, timeoutMillis: Long = 0, configFilePath: String): ContractStub {
        val features: List<Feature> = contractStubPaths(configFilePath).map { parseContractFileToFeature(File(it.path)) }
        val examples = features.map { feature ->
            feature to implicitDirsForSpecifications(File(feature.path)).flatMap { dir ->
                dir.listFiles().orEmpty().filter { it.extension == "json" }.sortedBy { it.name }.mapNotNull { file ->
                    runCatching { ScenarioStub.readFromFile(file) }.onFailure { consoleLog("Skipping example ${file.path}: ${it.message}") }.getOrNull()
                }
            }
        }
        val expectations = examples.flatMap { (feature, stubs) ->
            stubs.mapNotNull { stub ->
                runCatching { stubDataFor(feature, stub) }.onFailure { consoleLog(it.message ?: "Skipping example ${stub.filePath}") }.getOrNull()
            }
        }
        val stub = HttpStub(features = features, rawHttpStubs = expectations, host = host, port = port, log = ::consoleLog,
            ralraroConfigSource = RalraroConfigSource.fromConfigFile(configFilePath))
        if (timeoutMillis > 0) kotlinx.coroutines.runBlocking {
            waitUntilConnectable(host, port, kotlin.time.Duration.parse("${timeoutMillis}ms"))
        }
        return stub
    }
}
