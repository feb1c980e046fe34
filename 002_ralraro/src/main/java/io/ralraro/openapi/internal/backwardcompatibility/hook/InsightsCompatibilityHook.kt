/*
 * Decides backward compatibility by asking an Insights server which of the operations that failed
 * the local check are still consumed by other services. check gathers those operations and, only
 * with a LicenseV3 and at least one operation, calls fetchCompatibilityReport, which builds the
 * body through buildConsumerRequest and posts it with the shared httpClient. The result is PASSED
 * only when a report comes back and no operation in it has usedBy above zero; every other path
 * returns FAILED.
 */
package io.ralraro.openapi.internal.backwardcompatibility.hook

import application.backwardCompatibility.BackwardCompatibilityCheckHook
import application.backwardCompatibility.CompatibilityResult
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.Operation
import io.ralraro.core.Result
import io.ralraro.core.Results
import io.ralraro.core.log.LogStrategy
import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseV3
import io.ralraro.openapi.internal.backwardcompatibility.hook.dtos.ConsumerOfEndpointRequest
import io.ralraro.openapi.internal.backwardcompatibility.hook.dtos.EndpointOperation
import io.ralraro.openapi.internal.backwardcompatibility.hook.dtos.ResponseBody
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Sends the operations that failed the backward-compatibility check to the Ralraro Insights
 * server, which reports how many services use each one.
 */
class InsightsCompatibilityHook : BackwardCompatibilityCheckHook {
    override fun check(backwardCompatibilityResult: Results, centralRepoUrl: String, specFilePath: String): CompatibilityResult {
        val licenseSnapshot = LicenseResolver.license()

        // Only Failure results with a non-null scenario contribute; for example, three failures,
        // one without a scenario, give two operations.
        val operations = backwardCompatibilityResult.results.filterIsInstance<Result.Failure>().mapNotNull { it.scenario?.operation }

        // A non-V3 license or an empty operation list skips the server call and falls through to
        // FAILED.
        if (licenseSnapshot is LicenseV3 && operations.isNotEmpty()) {
            // A null report covers a non-200 status, a non-JSON content type and any exception,
            // and all of them fail the check.
            val insightsCompatibilityReport = fetchCompatibilityReport(logger, operations, centralRepoUrl, specFilePath, licenseSnapshot) ?: run {
                logger.log("Could not get compatibility report from Ralraro Insights server.")
                return CompatibilityResult.FAILED
            }
            // For example, entries with usedBy values 0 and 2 leave one failing entry.
            val failedOperationsInInsights = insightsCompatibilityReport.filter { it.usedBy > 0 }
            if (failedOperationsInInsights.isNotEmpty()) {
                logIncompatibleOperations(failedOperationsInInsights)
                return CompatibilityResult.FAILED
            }
            return CompatibilityResult.PASSED
        }
        return CompatibilityResult.FAILED

    }

    /**
     * Prints one line per operation between two separators of 20 dashes.
     */
    private fun logIncompatibleOperations(operations: List<ResponseBody>) {
        logger.log("-".repeat(20))
        logger.log("Incompatible operations found in Ralraro Insights server:")
        operations.forEach { operation ->
            logger.log("Path: ${operation.path}, Method: ${operation.method}, Response Code: ${operation.responseCode} is used by ${operation.usedBy} service(s).")
        }
        logger.log("-".repeat(20))
    }

    /**
     * Maps each Operation one to one onto an EndpointOperation, keeping order, and wraps them with
     * the repo URL and spec path.
     */
    private fun buildConsumerRequest(
        operations: List<Operation>,
        centralRepoUrl: String,
        specFilePath: String
    ): ConsumerOfEndpointRequest {
        val endpointOperations = operations.map { operation ->
            EndpointOperation(
                path = operation.path,
                method = operation.method,
                responseStatusCode = operation.responseCode
            )
        }
        return ConsumerOfEndpointRequest(
            centralRepoUrl = centralRepoUrl,
            filePathInCentralRepo = specFilePath,
            endpointOperations = endpointOperations
        )
    }

    /**
     * Returns the server's list of operations, or null on any failure.
     */
    fun fetchCompatibilityReport(
        logStrategy: LogStrategy,
        operations: List<Operation>,
        centralRepoUrl: String,
        specFilePath: String,
        license: LicenseV3
    ): List<ResponseBody>? {
        return try {
            val objectMapper = ObjectMapper()
            val consumerRequest = buildConsumerRequest(operations, centralRepoUrl, specFilePath)

            // Because urlPath begins with a slash, resolve replaces any path already in
            // insightsServerURL instead of appending to it.
            val urlPath = "/api/orgs/${license.organisationId}/endpoint/consumers"
            // Authenticates with the license id under the "license" scheme, and the 5-second
            // request timeout is separate from the shared client's connect timeout.
            val requestBuilder = HttpRequest.newBuilder()
                .uri(license.insightsServerURL.toURI().resolve(urlPath))
                .header("Content-Type", "application/json")
                .header("Authorization", "license ${license.licenseId}")
                .POST(
                    HttpRequest.BodyPublishers.ofString(
                        objectMapper.writeValueAsString(
                            consumerRequest
                        )
                    )
                )
                .timeout(Duration.ofSeconds(5))

            val response: HttpResponse<String> = httpClient.send(
                requestBuilder.build(),
                HttpResponse.BodyHandlers.ofString()
            )

            // Only status 200 is parsed, so any other code, including other 2xx codes, yields
            // null.
            if (response.statusCode() == 200) {
                val contentType = response.headers().firstValue("Content-Type").orElse("")
                // A missing header is handled like a non-JSON one. A value such as
                // "application/json; charset=utf-8" passes because of contains.
                if (!contentType.contains("application/json")) {
                    return null
                }
                // The body must be a JSON array, so a single object or malformed JSON throws, and
                // the catch turns that into null.
                objectMapper.readValue(
                    response.body(),
                    Array<ResponseBody>::class.java
                ).toList()
            } else {
                null
            }
        } catch (e: Exception) {
            // Network errors, timeouts and serialization or parsing errors are logged through the
            // given strategy, not the imported logger.
            logStrategy.log(e, "Failed to check compatibility with insights: ${e.message}")
            null
        }
    }
}
