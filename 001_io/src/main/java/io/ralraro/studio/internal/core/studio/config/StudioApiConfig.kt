package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import java.io.File

/**
 * Sealed, so every implementation lives in this module and package. The port string defaults to
 * the port in decimal.
 */
sealed interface StudioApiConfig {
    val contractFile: File
    val port: Int

    fun getContractFiles(config: RalraroConfig): List<File>

    fun getStubFiles(config: RalraroConfig): List<File>

    fun getRepresentations(): List<DataRepresentation>

    fun getPortString(): String = port.toString()

    val specFile: File get() = contractFile
}

// Extensions rather than members: as members their getters would clash with getPortString() and
// getRepresentations() on the JVM.
val StudioApiConfig.portString: String get() = getPortString()

val StudioApiConfig.representations: List<DataRepresentation> get() = getRepresentations()
