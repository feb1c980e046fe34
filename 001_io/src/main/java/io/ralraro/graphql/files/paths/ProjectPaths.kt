package io.ralraro.graphql.files.paths

import io.ralraro.core.getConfigFilePath
import java.io.File

/** Paths of the project's contract files. */
object ProjectPaths {
    object ContractFiles {
        /** The config file that names the project's specifications, as an absolute path. */
        fun specPath(): String = File(getConfigFilePath()).absolutePath
    }
}
