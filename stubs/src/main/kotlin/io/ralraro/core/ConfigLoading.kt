// Stand-in for the missing shared library: io.ralraro.core config loading (configFileName, configFilePath,
// getConfigFilePath, Configuration, loadRalraroConfig*, orDefault, defaultReportDirPath, WorkingDirectory).
// Written from its callers.
package io.ralraro.core

import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

private const val APPLICATION_NAME_LOWER_CASE = "ralraro"

/** The config file of this run (callers use it as a path, e.g. File(configFileName)). */
val configFileName: String
    get() = configFilePath

private val configFileExtensions = listOf("yaml", "yml", "json")

/** The config file to use: the CONFIG_FILE_PATH property when set, else ralraro.yaml/yml/json in the working directory. */
val configFilePath: String
    get() = Configuration.configFilePath

/** The config file in [directory] (or the current one) that exists, else the default ralraro.yaml there. */
fun getConfigFilePath(directory: String? = null): String {
    System.getProperty("CONFIG_FILE_PATH")?.takeIf { directory == null }?.let { return it }
    val base = if (directory == null) File(".") else File(directory).let { if (it.isFile) it.parentFile ?: File(".") else it }
    val existing = configFileExtensions.map { File(base, "$APPLICATION_NAME_LOWER_CASE.$it") }.firstOrNull { it.isFile }
    val file = existing ?: File(base, "$APPLICATION_NAME_LOWER_CASE.yaml")
    return if (directory == null) file.path.removePrefix("./") else file.path
}

/** Holds the config file path chosen for this run. */
object Configuration {
    private var explicitConfigFilePath: String? = null

    var configFilePath: String
        get() = System.getProperty("CONFIG_FILE_PATH") ?: explicitConfigFilePath ?: getConfigFilePath()
        @JvmName("assignConfigFilePath")
        set(value) {
            explicitConfigFilePath = value
        }

    fun setConfigFilePath(path: String) {
        configFilePath = path
    }
}

/** Reads the config file; throws when it is missing or cannot be read. */
fun loadRalraroConfig(configFileName: String? = null): RalraroConfig {
    val file = File(configFileName ?: configFilePath)
    if (!file.exists()) throw ContractException("Could not find the config file at ${file.canonicalPath}")
    return try {
        file.toRalraroConfig()
    } catch (e: ContractException) {
        throw e
    } catch (e: Throwable) {
        throw ContractException("Your config file ${file.path} may have an error in it: ${e.message}")
    }
}

/**
 * Reads the config at [path] (a file, or a directory holding one); null when there is none.
 * With [explicitlySpecifiedByUser] a missing file is an error.
 */
fun loadRalraroConfigOrNull(path: String? = null, explicitlySpecifiedByUser: Boolean = false): RalraroConfig? {
    val file = resolveConfigFile(path)
    if (file == null || !file.isFile) {
        if (explicitlySpecifiedByUser) throw ContractException("Could not find the config file at ${path ?: configFilePath}")
        return null
    }
    return loadRalraroConfig(file.path)
}

fun loadRalraroConfigOrDefault(configFileName: String? = null): RalraroConfig =
    loadRalraroConfigOrNull(configFileName) ?: RalraroConfig()

/** The config when the file exists and reads cleanly, else the default config. */
fun loadRalraroConfigIfAvailableElseDefault(configFileName: String? = null): RalraroConfig {
    val file = resolveConfigFile(configFileName) ?: return RalraroConfig()
    if (!file.isFile) return RalraroConfig()
    return try {
        loadRalraroConfig(file.path)
    } catch (e: Throwable) {
        RalraroConfig()
    }
}

fun orDefault(config: RalraroConfig?): RalraroConfig = config ?: RalraroConfig()

private fun resolveConfigFile(path: String?): File? {
    if (path == null) return File(configFilePath)
    val file = File(path)
    return if (file.isDirectory) File(getConfigFilePath(file.path)) else file
}

/** Where reports are written by default. */
val defaultReportDirPath: Path = Paths.get("build", "reports", "ralraro")

/** The directory the program keeps its working files in (.ralraro under the current directory). */
data class WorkingDirectory(private val filePath: File = File(DEFAULT_WORKING_DIRECTORY)) {
    constructor(path: String) : this(File(path))

    val path: String
        get() = filePath.path

    companion object {
        const val DEFAULT_WORKING_DIRECTORY = ".ralraro"
    }
}
