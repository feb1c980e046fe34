// Stand-in for the missing shared library: io.ralraro.core.utilities.Utilities (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.license.core.url.HttpUrlValidationResult

/** The utility functions of this package, reachable as members for callers that use `Utilities.x(...)`. */
object Utilities {
    fun exceptionCauseMessage(e: Throwable): String = io.ralraro.core.utilities.exceptionCauseMessage(e)

    fun exitWithMessage(message: String): Nothing = io.ralraro.core.utilities.exitWithMessage(message)

    fun validateTestOrStubUri(uri: String): HttpUrlValidationResult = io.ralraro.core.utilities.validateTestOrStubUri(uri)

    fun contractFilePathsFrom(
        configFile: String,
        defaultContractBaseDirectory: String,
        includeBranchFilters: Boolean = false,
        contractsOf: (ContractSource) -> List<ContractSourceEntry>,
    ): List<ContractPathData> =
        io.ralraro.core.utilities.contractFilePathsFrom(configFile, defaultContractBaseDirectory, includeBranchFilters, contractsOf)
}
