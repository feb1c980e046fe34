// Stand-in for the missing shared library: application.backwardCompatibility.BackwardCompatibilityCheckHook (written from its callers).
package application.backwardCompatibility

import io.ralraro.core.Results
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse

/**
 * Second opinion on specifications with breaking changes (e.g. whether consumers use the changed operations).
 * Implementations are found with java.util.ServiceLoader.
 */
interface BackwardCompatibilityCheckHook {
    fun check(backwardCompatibilityResult: Results, centralRepoUrl: String, specFilePath: String): Pair<CompatibilityResult, List<OperationUsageResponse>?>

    fun logStartedMessage(failedSpecs: List<BackwardCompatibilityCheckBaseCommand.ProcessedSpec>)

    fun failedVerdictAndMessage(processedSpec: BackwardCompatibilityCheckBaseCommand.ProcessedSpec, strictMode: Boolean): Pair<CompatibilityResult, String>

    fun logCompletedMessage()
}
