package io.ralraro.async.config

import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.configFilePath
import io.ralraro.core.isContractFile
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

fun testSpecFiles(): List<File> =
    testSpecFiles(configFileName).map { it.file }

fun testSpecExecutionInfos(): List<SpecExecutionInfo> =
    testSpecFiles(configFileName)

fun stubSpecFiles(): List<File> =
    stubSpecFiles(configFileName).map { it.file }

fun stubSpecExecutionInfos(): List<SpecExecutionInfo> =
    stubSpecFiles(configFileName)

/**
 * Keeps contract files from the test entries, then only those the async spec factory accepts. The
 * parameter shadows the imported configFilePath.
 */
fun testSpecFiles(configFilePath: String): List<SpecExecutionInfo> =
    contractFilePathsFrom(configFilePath, WorkingDirectory().path, ralraroConfig().matchBranchEnabled, ::testContractFiles).map { SpecExecutionInfo(it) }.filter { AsyncSpec.FACTORY.matches(it.file) }

/**
 * Same two filters as the test variant, applied to the stub entries.
 */
fun stubSpecFiles(configFilePath: String): List<SpecExecutionInfo> =
    contractFilePathsFrom(configFilePath, WorkingDirectory().path, ralraroConfig().matchBranchEnabled, ::stubContractFiles).map { SpecExecutionInfo(it) }.filter { AsyncSpec.FACTORY.matches(it.file) }

// Uses the shorter of the entry's path and its specification path
internal fun specPathFromConfig(contractPathData: ContractPathData): String {
    val specificationPath = contractPathData.specificationPath ?: return contractPathData.path
    return if (contractPathData.path.length < specificationPath.length) contractPathData.path else specificationPath
}

/**
 * Any failure while reading the config, including a missing file, falls back to a default
 * RalraroConfig rather than propagating.
 */
fun ralraroConfig(): RalraroConfig {
    return try {
        File(configFilePath).toRalraroConfig()
    } catch (e: Throwable) {
        RalraroConfig()
    }
}

fun RalraroConfig.asyncReportDirPath(): Path =
    getReportDirPath("async")

fun resolveFile(path: String): File {
    // Check if the file exists on the file system
    val file = File(path)
    // The file system is checked first, so a local file shadows a classpath resource with the same
    // path.
    if (file.exists()) {
        return file
    }

    // Check if the file exists in classpath resources
    val resource = Thread.currentThread().contextClassLoader.getResource(path)

    // File(uri) accepts only file: URIs, so a resource packed inside a jar is copied, under its
    // own name, to a temporary folder removed at exit.
    return resource?.let { url ->
        if (url.protocol == "file") File(url.toURI())
        else Files.createTempDirectory("ralraro-spec").resolve(File(path).name).toFile().apply {
            parentFile.deleteOnExit()
            deleteOnExit()
            url.openStream().use { input -> outputStream().use { input.copyTo(it) } }
        }
    } ?: throw IllegalStateException("File not found at path '$path' or in classpath resources.")
}

private fun testContractFiles(source: ContractSource): List<ContractSourceEntry> {
    return source.testContracts.filter {
        isContractFile(it.path)
    }
}

private fun stubContractFiles(source: ContractSource): List<ContractSourceEntry> {
    return source.stubContracts.filter {
        isContractFile(it.path)
    }
}
