/*
 * Loads the Ralraro configuration from the config file, or falls back to a default RalraroConfig
 * when reading or parsing throws. It also finds the first test or mock specification source whose
 * configured spec path contains a given path, or null if none does. The object forwards to the
 * top-level functions.
 */
package io.ralraro.grpc.support

import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFilePath
import io.ralraro.core.config.toRalraroConfig
import java.io.File
import java.nio.file.Path

/**
 * Any exception, such as a missing file, yields the defaults.
 */
fun loadConfig(): RalraroConfig =
    runCatching { File(configFilePath).toRalraroConfig() }
        .getOrElse { RalraroConfig() }

fun RalraroConfig.grpcReportDir(): Path {
    return this.getReportDirPath("grpc")
}

fun findTestSource(path: String, config: RalraroConfig): SpecificationSourceEntry? {
    return config.getFirstTestSourceMatching { entry ->
        matchesSpecPath(path, entry)
    }
}

fun findMockSource(path: String, config: RalraroConfig): SpecificationSourceEntry? {
    return config.getFirstMockSourceMatching { entry ->
        matchesSpecPath(path, entry)
    }
}

private fun matchesSpecPath(path: String, entry: SpecificationSourceEntry): Boolean {
    // This is a substring test, so "a.proto" also matches "dir/a.proto".
    return entry.specPathInConfig.contains(path)
}

/**
 * Callers reach the functions of this file as ConfigHelper.fn().
 */
object ConfigHelper {
    fun loadConfig(): RalraroConfig = io.ralraro.grpc.support.loadConfig()
    fun grpcReportDir(config: RalraroConfig): Path = config.grpcReportDir()
}
