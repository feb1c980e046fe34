/*
 * Decides whether breaking changes found by a backward-compatibility comparison matter by asking
 * the Insights service which affected operations have consumers. check() turns the comparison's
 * failures into distinct endpoint-operation requests. It checks the spec type and a non-trial
 * license before calling the service, and returns a verdict with the list of used operations.
 * failedVerdictAndMessage() later reads that stored verdict from a processed spec and, together
 * with strict mode, maps it to a final PASSED or FAILED result and an explanatory message. Every
 * Unknown verdict ends as FAILED.
 */
package io.ralraro.enterprise.executable.backwardcompatibility

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckHook
import application.backwardCompatibility.CompatibilityResult
import application.backwardCompatibility.UnknownReason

import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.log.getLogger
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.api.client.BackwardCompatApi
import io.ralraro.reporter.api.client.InsightsConsumerCheckResult
import io.ralraro.reporter.backwardcompat.dto.ConsumerOfEndpointRequest
import io.ralraro.reporter.backwardcompat.dto.OperationUsageResponse

class InsightsBasedBackwardCompatibilityChecker : BackwardCompatibilityCheckHook {
    override fun check(
        backwardCompatibilityResult: Results,
        centralRepoUrl: String,
        specFilePath: String
    ): Pair<CompatibilityResult, List<OperationUsageResponse>?> {
        // GraphQL and proto specs return here, before any license lookup or network call; the
        // empty list means no usage data.
        if (hasNonRestSpecExtension(specFilePath)) return Pair(CompatibilityResult.Unknown(UnknownReason.UNSUPPORTED_PROTOCOL), emptyList())

        // The license is resolved before the request list is built, but it is only tested
        // afterwards; only non-trial licenses reach the Insights call.
        val v3 = license()
        // Ignorable failures are dropped first. Each remaining failure with a scenario is mapped
        // to a request, scenarios that map to null are skipped, and distinct() removes requests
        // that compare equal, so an operation that fails twice is sent once.
        val toEndpointOperation = backwardCompatibilityResult
            .withoutIgnorableFailures()
            .results
            .filterIsInstance<Result.Failure>()
            .mapNotNull { it.scenario?.toEndpointOperationRequest() }
            .distinct()

        return if (v3 is LicenseV3 && v3.licenseType != LicenseType.TRIAL) {
            // This runs only after the license check, so an unlicensed run with no failures still
            // reports LICENSE_UNAVAILABLE rather than NO_OPERATION_REQUESTS.
            if (toEndpointOperation.isEmpty()) return Pair(CompatibilityResult.Unknown(UnknownReason.NO_OPERATION_REQUESTS), emptyList())
            try {
                // The boundary calls bracket the request's log output; the finally block writes
                // the closing boundary even when the API call throws, and the exception still
                // propagates.
                getLogger().boundary()
                getLogger().debug("Checking backward compatibility of $specFilePath with Ralraro Insights...")
                when (val checkResult =
                    BackwardCompatApi().checkCompatibility(ConsumerOfEndpointRequest(centralRepoUrl, specFilePath, toEndpointOperation), v3)) {
                    is InsightsConsumerCheckResult.Failed -> {
                        getLogger().log("Ralraro Insights consumer check failed: ${checkResult.reason}")
                        // A failed call returns null, while a completed call with no consumers
                        // returns an empty list, so the two cases stay distinguishable.
                        Pair(CompatibilityResult.Unknown(UnknownReason.INSIGHTS_CHECK_FAILED), null)
                    }

                    is InsightsConsumerCheckResult.Completed -> {
                        // Only operations with at least one consumer count; e.g. usage counts 0,
                        // 2, 0 give one entry and FAILED, and counts that are all 0 give PASSED.
                        val first = checkResult.operationUsage.filter { it.usedBy > 0 }
                        if (first.isNotEmpty()) Pair(CompatibilityResult.FAILED, first)
                        else Pair(CompatibilityResult.PASSED, emptyList())
                    }
                }
            } finally {
                getLogger().boundary()
            }
        } else {
            Pair(CompatibilityResult.Unknown(UnknownReason.LICENSE_UNAVAILABLE), emptyList())
        }
    }

    fun license(): LicenseV3 {
        return LicenseResolver.license()
    }

    override fun logStartedMessage(failedSpecs: List<BackwardCompatibilityCheckBaseCommand.ProcessedSpec>) {
        getLogger().log("Checking backward compatibility of ${failedSpecs.size} spec(s) with Ralraro Insights server. This may take a few moments...")
    }

    /**
     * Combines the verdict stored by check() with strict mode to produce the final result and
     * message; the order of the branches below decides which rule wins.
     */
    override fun failedVerdictAndMessage(
        processedSpec: BackwardCompatibilityCheckBaseCommand.ProcessedSpec,
        strictMode: Boolean
    ): Pair<CompatibilityResult, String> {
        // This is the verdict half of the pair that check() produced for this spec.
        val first = processedSpec.computedCompatibilityCheckHookResult.first
        return when {
            // Non-REST specs fail before the stored verdict is looked at, even though check()
            // returned Unknown for them.
            processedSpec.isNonRestSpec() -> failedNonRestSpecWithBreakingChanges()
            // Strict mode must be tested before the plain PASSED case; if these two branches were
            // swapped, strict mode would pass specs whose breaking changes have no usage.
            first == CompatibilityResult.PASSED && strictMode -> failedStrictModeNoUsage()
            first == CompatibilityResult.PASSED -> passedNoUsageBreakingChanges()
            // Anything that reaches the else branch is FAILED from check(), meaning consumers use
            // the changed operations.
            first is CompatibilityResult.Unknown -> pairForUnknownReason(first.reason)
            else -> failedUsedByConsumers()
        }
    }

    /**
     * The when has no else branch, so a new reason value fails to compile until it is handled
     * here; every reason yields FAILED, and only the message differs.
     */
    private fun pairForUnknownReason(reason: UnknownReason): Pair<CompatibilityResult, String> {
        return when (reason) {
            UnknownReason.INSIGHTS_CHECK_FAILED -> failedCheckIncomplete()
            UnknownReason.LICENSE_UNAVAILABLE -> failedLicenseUnavailable()
            // These are the reasons for which no request was sent, and they share one message.
            UnknownReason.UNSUPPORTED_PROTOCOL,
            UnknownReason.NO_OPERATION_REQUESTS,
            UnknownReason.UNSPECIFIED -> failedCheckNotInitiated()
        }
    }

    /**
     * The message names only OpenAPI and AsyncAPI because hasNonRestSpecExtension excludes GraphQL
     * and proto specs.
     */
    private fun failedNonRestSpecWithBreakingChanges(): Pair<CompatibilityResult, String> =
        Pair(
            CompatibilityResult.FAILED,
            "(INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). The Ralraro Insights consumer check has been skipped as it is only performed for OpenAPI and AsyncAPI specifications as of now. Therefore, backward compatibility is considered FAILED."
        )

    private fun passedNoUsageBreakingChanges(): Pair<CompatibilityResult, String> =
        Pair(
            CompatibilityResult.PASSED,
            "(COMPATIBLE) This spec contains breaking changes to the API (as listed above). However Ralraro Insights reports no usage on those APIs. Hence these breaking changes won't impact any consumers. Therefore, backward compatibility is considered PASSED."
        )

    private fun failedStrictModeNoUsage(): Pair<CompatibilityResult, String> =
        Pair(
            CompatibilityResult.FAILED,
            "(INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). Ralraro Insights reports no usage on those APIs. However, backward compatibility is considered FAILED because strict mode is enabled and does not allow breaking changes."
        )

    private fun failedCheckIncomplete(): Pair<CompatibilityResult, String> =
        Pair(
            CompatibilityResult.FAILED,
            "(INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). However Ralraro Insights could not complete the consumer check. Therefore, backward compatibility is considered FAILED."
        )

    private fun failedLicenseUnavailable(): Pair<CompatibilityResult, String> =
        Pair(
            CompatibilityResult.FAILED,
            "(INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). Ralraro Insights consumer check could not be performed because a supported license is unavailable. Therefore, backward compatibility is considered FAILED."
        )

    private fun failedCheckNotInitiated(): Pair<CompatibilityResult, String> =
        Pair(
            CompatibilityResult.FAILED,
            "(INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). The Ralraro Insights consumer check could not be initiated. Therefore, backward compatibility is considered FAILED."
        )

    private fun failedUsedByConsumers(): Pair<CompatibilityResult, String> =
        Pair(
            CompatibilityResult.FAILED,
            "(INCOMPATIBLE) This spec contains breaking changes to the API (as listed above). And Ralraro Insights confirms these APIs are being consumed. Hence these breaking changes will impact consumers. Therefore, backward compatibility is considered FAILED."
        )

    /**
     * Counterpart of logStartedMessage, marking the end of the Insights checks.
     */
    override fun logCompletedMessage() { getLogger().log("Completed backward compatibility check with Ralraro Insights server.") }
}
