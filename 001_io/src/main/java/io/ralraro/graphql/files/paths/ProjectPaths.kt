package io.ralraro.graphql.files.paths

import io.ralraro.core.getConfigFilePath

/** Paths of the project's contract files. */
object ProjectPaths {
    object ContractFiles {
        /** The config file that names the project's specifications. */
        fun specPath(): String = getConfigFilePath()
    }
}
