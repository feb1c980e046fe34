// Stand-in for the missing shared library: application.StubLoaderEngine (written from its callers).
package application

import io.ralraro.core.Feature
import io.ralraro.core.lifecycle.LifecycleHooks
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.mock.ScenarioStub
import io.ralraro.stub.stubDataFor
import java.io.File

/**
 * Loads specifications and the examples that go with them, for a mock server. The examples of a specification are
 * the JSON files of its example directories, of `<spec name>_examples` beside it, and of the given data directories;
 * each goes to the specifications that accept it. In strict mode an example that no specification accepts is an error.
 */
class StubLoaderEngine {
    fun loadStubs(
        contractPathDataList: List<ContractPathData>,
        dataDirPaths: List<String>,
        ralraroConfigPath: String,
        strictMode: Boolean,
    ): List<Pair<Feature, List<ScenarioStub>>> {
        val config = loadRalraroConfigIfAvailableElseDefault(ralraroConfigPath)
        val features = contractPathDataList.map { contract ->
            val feature = parseContractFileToFeature(contract.path, ralraroConfig = config)
            feature to (contract.exampleDirPaths.orEmpty() + implicitExampleDir(contract.path)).map(::File)
        }

        val sharedExamples = dataDirPaths.map(::File).flatMap(::exampleFilesIn).mapNotNull(::readExample)
        val loaded = features.map { (feature, ownDirs) ->
            val ownExamples = ownDirs.flatMap(::exampleFilesIn).mapNotNull(::readExample)
            feature to (ownExamples + sharedExamples).filter { belongsTo(feature, it, reportMismatch = it in ownExamples) }
        }

        val unused = sharedExamples.filter { example -> loaded.none { (_, stubs) -> example in stubs } }
        if (unused.isNotEmpty()) {
            val message = "These examples match no specification: ${unused.joinToString { it.filePath ?: it.requestElsePartialRequest().toLogString() }}"
            if (strictMode) throw ContractException(message)
            logger.log(message)
        }

        LifecycleHooks.afterLoadingStaticExamples(loaded)
        return loaded
    }

    private fun implicitExampleDir(specPath: String): String =
        File(specPath).let { File(it.absoluteFile.parentFile, "${it.nameWithoutExtension}_examples").path }

    private fun exampleFilesIn(dir: File): List<File> =
        if (!dir.isDirectory) emptyList()
        else dir.walkTopDown().filter { it.isFile && it.extension.lowercase() == "json" }.sortedBy { it.path }.toList()

    private fun readExample(file: File): ScenarioStub? =
        try {
            ScenarioStub.readFromFile(file)
        } catch (e: Throwable) {
            consoleLog(e, "Could not load the example ${file.path}")
            null
        }

    private fun belongsTo(feature: Feature, stub: ScenarioStub, reportMismatch: Boolean): Boolean =
        try {
            stubDataFor(feature, stub)
            true
        } catch (e: Throwable) {
            if (reportMismatch) logger.log("Example ${stub.filePath ?: ""} was skipped: ${e.message}")
            false
        }
}
