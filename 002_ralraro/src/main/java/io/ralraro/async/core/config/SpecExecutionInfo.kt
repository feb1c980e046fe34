package io.ralraro.async.core.config

import io.ralraro.core.utilities.ContractPathData
import java.io.File

class SpecExecutionInfo(val file: File, val port: Int?) {
    /**
     * Throws IllegalStateException when the path is neither on disk nor a classpath resource, and
     * a null port is kept as null.
     */
    constructor(contractPathData: ContractPathData) : this(
        file = resolveFile(contractPathData.path),
        port = contractPathData.port,
    )
}
