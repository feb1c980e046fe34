// Stand-in for the missing shared library: io.ralraro.reporter.api.client.BackwardCompatApi,
// InsightsConsumerCheckResult (written from their callers). There is no insights server to ask: the stand-in
// answers that the check could not be made.
package io.ralraro.reporter.api.client

import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.backwardcompat.dto.ConsumerOfEndpointRequest
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse

sealed class InsightsConsumerCheckResult {
    data class Completed(val operationUsage: List<OperationUsageResponse>) : InsightsConsumerCheckResult()
    data class Failed(val reason: String) : InsightsConsumerCheckResult()
}

class BackwardCompatApi {
    @Suppress("UNUSED_PARAMETER")
    fun checkCompatibility(request: ConsumerOfEndpointRequest, license: LicenseV3): InsightsConsumerCheckResult =
        InsightsConsumerCheckResult.Failed("No insights server is available to this build")
}
