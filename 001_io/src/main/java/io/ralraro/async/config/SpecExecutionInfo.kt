/*
 * Pairs a spec file with an optional port and the path as written in configuration.
 */
package io.ralraro.async.config

import io.ralraro.core.utilities.ContractPathData
import java.io.File

class SpecExecutionInfo(val file: File, val port: Int?, val filePathFromConfig: String = file.path) {
    /**
     * The file comes from disk or, failing that, the classpath; resolveFile throws if neither has
     * it.
     */
    constructor(contractPathData: ContractPathData) : this(
        file = resolveFile(contractPathData.path),
        port = contractPathData.port,
        filePathFromConfig = specPathFromConfig(contractPathData),
    )

    companion object {
        fun from(file: File): SpecExecutionInfo = SpecExecutionInfo(file, null, file.path)
    }
}
