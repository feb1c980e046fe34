/*
 * Turns scenario example-match results into flat endpoint records, then regroups them into table
 * rows whose cells can be merged. buildRows makes one record per match, or one placeholder per
 * scenario that has no match. regroupRows nests those records by path, method, request content
 * type, status and response content type. It then flattens them back into rows that carry span
 * counts and show flags. The first row of a group shows the merged cell, and the count says how
 * many rows that cell covers.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.openapi.discriminator.hasAmbiguousDiscriminator
import io.ralraro.openapi.internal.example.support.fix.ExampleGenerator

object ExampleRowBuilder {
    /**
     * The blocked flag is computed once per scenario and shared by all of its rows. A scenario
     * whose matches list is empty still yields one row with a null match, so it is never dropped
     * from the table.
     */
    fun buildRows(
        feature: Feature,
        fixer: ExampleGenerator,
        results: List<ScenarioExampleMatches>,
    ): List<OpenApiExampleEndpoint> {
        return results.flatMap { exampleResult ->
            val isBlocked = fixer.appliesTo(feature, exampleResult.scenario)
            exampleResult.matches.map { toRow(exampleResult.scenario, it, isBlocked) }
                .ifEmpty { listOf(toRow(exampleResult.scenario, null, isBlocked)) }
        }
    }

    /**
     * A failure report is built only when the match result is a Result.Failure. With a null match
     * or any other result, the reason is null and the details are empty. path holds the converted
     * parameter style for display, while rawPath keeps the scenario's own path.
     */
    private fun toRow(scenario: Scenario, match: ExampleMatch?, isBlocked: Boolean = false): OpenApiExampleEndpoint {
        val (failureReason, failureDetails) =
                (match?.result as? Result.Failure)?.let { FailureReportBuilder.buildReport(it) } ?: Pair(null, emptyList())
        // A blank reason becomes null, so an empty string never shows as mismatch text.
        val reason = failureReason?.ifBlank { null }
        return OpenApiExampleEndpoint(
                path = convertPathParameterStyle(scenario.path),
                rawPath = scenario.path,
                method = scenario.method,
                responseStatus = scenario.httpResponsePattern.status,
                reqContentType = scenario.requestContentType,
                resContentType = scenario.responseContentType,
                exampleMatch = match,
                exampleMismatchReason = reason,
                isPartialFailure = match?.result?.isPartialFailure() == true,
                isDiscriminatorBased = hasAmbiguousDiscriminator(scenario, scenario.resolver),
                failureDetails = failureDetails,
                isPartial = match?.isPartial,
                isBlocked = isBlocked,
                preProcessAttributes = match?.preProcessAttributes
        )
    }

    /**
     * Rows come out in groupBy order, which is the order each key first appears in the input.
     * Endpoints that share a key are therefore pulled together: input A-GET, B-GET, A-POST yields
     * rows A-GET, A-POST, B-GET.
     */
    fun regroupRows(endpoints: List<OpenApiExampleEndpoint>): List<OpenApiExampleRowProjection> {
        val groups = groupHierarchy(endpoints)
        val rows = mutableListOf<OpenApiExampleRowProjection>()

        // Only the first row of each group carries the isFirstOf* flags.
        for ((_, pg) in groups) {
            // Each loop resets only its own flag and the flags nested inside it. Example: path /a
            // has GET with one endpoint and POST with two. The rows get (showPath, showMethod) =
            // (true, true), then (false, true), then (false, false). pathSpan is 3 on every row,
            // and methodSpan is 1, 2, 2.
            var isFirstPath = true

            for ((_, mg) in pg.methods) {
                var isFirstMethod = true

                for ((_, rg) in mg.reqContentTypes) {
                    var isFirstRequest = true

                    for ((_, sg) in rg.statuses) {
                        var isFirstStatus = true

                        for ((_, rsg) in sg.respContentTypes) {
                            var isFirstResponse = true

                            for (endpoint in rsg.endpoints) {
                                // The reason is normalised again, so a blank reason in any
                                // endpoint list passed in still becomes null.
                                val reason = endpoint.exampleMismatchReason?.ifBlank { null }
                                rows.add(
                                    OpenApiExampleRowProjection(
                                        rawPath = endpoint.rawPath,
                                        path = endpoint.path,
                                        method = endpoint.method,
                                        responseStatus = endpoint.responseStatus.toString(),
                                        reqContentType = endpoint.reqContentType,
                                        resContentType = endpoint.resContentType,
                                        pathSpan = pg.count,
                                        methodSpan = mg.count,
                                        reqContentTypeSpan = rg.count,
                                        statusSpan = sg.count,
                                        resContentTypeSpan = rsg.endpoints.size,
                                        showPath = isFirstPath,
                                        showMethod = isFirstMethod,
                                        showReqContentType = isFirstRequest,
                                        showStatus = isFirstStatus,
                                        showResContentType = isFirstResponse,
                                        exampleMatch = endpoint.exampleMatch,
                                        exampleMismatchReason = reason,
                                        isPartialFailure = endpoint.isPartialFailure,
                                        isDiscriminatorBased = endpoint.isDiscriminatorBased,
                                        failureDetails = endpoint.failureDetails,
                                        isPartial = endpoint.isPartial,
                                        isBlocked = endpoint.isBlocked,
                                        preProcessAttributes = endpoint.preProcessAttributes
                                    )
                                )
                                // All five flags are cleared after every row, so only the first
                                // endpoint of each group shows that group's cells.
                                isFirstPath = false
                                isFirstMethod = false
                                isFirstRequest = false
                                isFirstStatus = false
                                isFirstResponse = false
                            }
                        }
                    }
                }
            }
        }

        return rows
    }

    /**
     * Each group's count is the number of endpoints under it, not the number of child groups.
     * Status is grouped by its string form. A null request content type and an empty one share the
     * key "".
     */
    private fun groupHierarchy(endpoints: List<OpenApiExampleEndpoint>): Map<String, OpenApiPathGroup> {
        return endpoints.groupBy { it.path }
            .mapValues { (_, pathEndpoints) ->
                OpenApiPathGroup(pathEndpoints.size,
                        pathEndpoints.groupBy { it.method }
                                .mapValues { (_, methodEndpoints) ->
                                    OpenApiMethodGroup(methodEndpoints.size,
                                            methodEndpoints.groupBy { it.reqContentType ?: "" }
                                                    .mapValues { (_, reqEndpoints) ->
                                                        OpenApiRequestContentTypeGroup(reqEndpoints.size,
                                                                reqEndpoints.groupBy { it.responseStatus.toString() }
                                                                        .mapValues { (_, statusEndpoints) ->
                                                                            StatusGroup(statusEndpoints.size,
                                                                                    statusEndpoints.groupBy {
                                                                                            // A null response content type is grouped under ""
                                                                                            // together with empty values.
                                                                                            it.resContentType ?: ""
                                                                                        }
                                                                                        .mapValues { (_, resEndpoints)
                                                                                            ->
                                                                                            OpenApiResponseContentTypeGroup(
                                                                                                resEndpoints.size,
                                                                                                resEndpoints)
                                                                                        })
                                                                        })
                                                    }
                                    )
                                }
                )
            }
    }
}
