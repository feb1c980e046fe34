package io.ralraro.async.core.config

import io.ralraro.async.core.schemapatterns.AsyncSpecification
import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFileName
import io.ralraro.core.configFilePath
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.isContractFile
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.Flags
import io.ralraro.core.utilities.Utilities
import java.io.File
import java.nio.file.Files

fun testSpecFiles() = testSpecFiles(configFileName).map { it.file }

fun stubSpecFiles() = stubSpecFiles(configFileName).map { it.file }

/**
 * The config's matchBranch value takes precedence, and the MATCH_BRANCH flag is used only when it
 * is null.
 */
fun testSpecFiles(configFilePath: String) = Utilities.contractFilePathsFrom(
    configFilePath,
    WorkingDirectory().path,
    ralraroConfig().matchBranch ?: Flags.getBooleanValue("MATCH_BRANCH"),
    ::filterTestContracts
).map {
    SpecExecutionInfo(it)
}.filter {
    // Entries the async specification rejects are dropped after their paths have been resolved.
    AsyncSpecification.isValidSpecFile(it.file)
}

fun stubSpecFiles(configFilePath: String) = Utilities.contractFilePathsFrom(
    configFilePath,
    WorkingDirectory().path,
    ralraroConfig().matchBranch ?: Flags.getBooleanValue("MATCH_BRANCH"),
    ::filterStubContracts
).map {
    SpecExecutionInfo(it)
}.filter {
    AsyncSpecification.isValidSpecFile(it.file)
}

fun ralraroConfig(): RalraroConfig {
    // Any failure to read or parse the config file yields a default RalraroConfig, so callers
    // never see an exception from this function.
    return try { toRalraroConfig(File(configFilePath)) } catch (throwable: Throwable) { RalraroConfig() }
}

fun resolveFile(path: String): File {
    val file = File(path)

    // A file on disk wins over a classpath resource with the same path.
    return if (file.exists()) {
        file
    } else {
        // Fall back to a classpath resource when the path does not exist on disk. File(uri)
        // accepts only file: URIs, so a resource packed inside a jar is copied, under its own
        // name, to a temporary folder removed at exit.
        val resource = Thread.currentThread().contextClassLoader.getResource(path)
            ?: throw IllegalStateException("File not found at path '$path' or in classpath resources.")
        if (resource.protocol == "file") File(resource.toURI())
        else Files.createTempDirectory("ralraro-spec").resolve(File(path).name).toFile().apply {
            parentFile.deleteOnExit()
            deleteOnExit()
            resource.openStream().use { input -> outputStream().use { input.copyTo(it) } }
        }
    }
}

private fun filterTestContracts(source: ContractSource): List<ContractSourceEntry> {
    return source.testContracts.filter { isContractFile(it.path) }
}

private fun filterStubContracts(source: ContractSource): List<ContractSourceEntry> {
    return source.stubContracts.filter { isContractFile(it.path) }
}
