// Stand-in for the missing shared library: application.SpecmaticConfig (written from its callers).
package application

import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFilePath
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.contractFilePathsFrom

/** The specifications named by the config file in use (CONFIG_FILE_PATH or the default ralraro config file). */
class SpecmaticConfig(private val configFile: String = configFilePath) {
    /** Paths of the specifications to test against. */
    fun contractTestPaths(): List<String> = contractFilePathsFrom(configFile, WorkingDirectory.DEFAULT_WORKING_DIRECTORY) { it.testContracts }.map { it.path }

    /** The specifications to mock, with their base directories and example directories. */
    fun contractStubPathData(): List<ContractPathData> = contractFilePathsFrom(configFile, WorkingDirectory.DEFAULT_WORKING_DIRECTORY) { it.stubContracts }
}
