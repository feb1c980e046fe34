/*
 * Wraps one parsed OpenAPI specification under an API name and resolves workflow HTTP steps
 * against the scenarios of the feature built from it. A step is found by its operationId or by a
 * path reference, and matches are then filtered by the request content type. The matches are
 * either taken singly or split by a status-code criterion into success and failure groups. Base
 * URL resolution checks lookups on ArazzoContractTests before and after the specification's own
 * servers.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.flow.ArazzoContractTests
import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.operator.EvaluationOptions
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import java.io.File

data class OpenApiData(
    private val apiName: String,
    private val apiSource: String,
    val specification: OpenApiSpecification
) : OperationResolver<HttpStep, Scenario> {
    override fun getApiName(): String {
        return apiName
    }

    override fun getApiSource(): String {
        return apiSource
    }

    /**
     * Built once when the object is constructed. Every scenario search below filters this
     * feature's scenario list, so results come back in its order.
     */
    val feature: Feature = specification.toFeature()

    /**
     * A step belongs to this API only when the source name it resolves to equals apiName exactly.
     */
    override fun matchesStep(step: StepObject): Boolean = step.resolveSourceApiName() == apiName

    override fun partitionScenarios(
        step: HttpStep,
        criterion: Criterion
    ): PartitionedScenarios<Scenario> {
        val operationId = step.operationId
        // operationId takes precedence. The operation reference is used only when operationId is
        // null, and a step with neither throws.
        val allScenarios = when {
            operationId != null -> findScenariosByOperationId(operationId, step)
            step.getOperationRef() != null -> findScenariosByPath(step.getOperationRef()!!, step)
            else -> throw ContractException("No operationId or pathToOperation specified for step: ${step.stepId}")
        }
        // Each scenario is judged by its declared status alone. The context holds just statusCode,
        // and the options name statusCode as the field to evaluate.
        val statusCodeOnlyOptions = EvaluationOptions(setOf("statusCode"), allowEmbeddedConditions = true)
        val successScenarios = mutableListOf<Scenario>()
        val failureScenarios = mutableListOf<Scenario>()
        for (scenario in allScenarios) {
            val responseContext = mapOf("statusCode" to scenario.status)
            // A non-empty evaluation result counts as a match. Any exception while evaluating is
            // treated as no match, so that scenario goes to the failure list instead of aborting
            // the partition.
            val matches =
                runCatching { criterion.evaluate(responseContext, statusCodeOnlyOptions).isNotEmpty() }.getOrDefault(
                    false
                )
            if (matches) successScenarios.add(scenario) else failureScenarios.add(scenario)
        }
        // An empty failure list is allowed, but at least one scenario must satisfy the criterion.
        if (successScenarios.isEmpty()) {
            throw ContractException(
                """
                |No matching scenario found for operationId: $operationId and contentType: ${step.requestBody?.contentType} which satisfy the condition:
                |$criterion
                """.trimMargin(), step.stepId
            )
        }

        return PartitionedScenarios(successScenarios, failureScenarios)
    }

    override fun findScenarioByOperationId(operationId: String, step: HttpStep): Scenario {
        // Returns the first match in feature order and ignores any further matches.
        val matchingScenario = findScenariosByOperationId(operationId, step).firstOrNull()
        matchingScenario ?: throw ContractException(
            """
            No matching scenario found for operationId: $operationId and contentType: ${step.requestBody?.contentType}
            """.trimIndent(), step.stepId
        )

        return matchingScenario
    }

    override fun findScenarioByPath(operationPath: String, step: HttpStep): Scenario {
        val matchingScenario = findScenariosByPath(operationPath, step).firstOrNull()
        matchingScenario ?: throw ContractException(
            """
            No matching scenario found for operationPath: $operationPath and contentType: ${step.requestBody?.contentType}
            """.trimIndent(), step.stepId
        )

        return matchingScenario
    }

    /**
     * Precedence is the per-API override, then the specification server at the configured index (0
     * when unset), then the fallback async URL. With two servers and index 2 the index is out of
     * range, so the fallback is tried.
     */
    override fun resolveBaseUrl(): ServerUrl {
        val overrideUrl = ArazzoContractTests.lookup(apiName)
        if (overrideUrl != null) {
            logger.debug("Using API-specific base URL: $overrideUrl for $apiName")
            return ServerUrl.fromUrl(overrideUrl)
        }

        val servers = specification.getServers().map { it.url }
        val index = ArazzoContractTests.getServerUrlIndex() ?: 0
        if (servers.isNotEmpty() && index in servers.indices) {
            logger.debug("Using server URL at index $index: '${servers[index]}' for $apiName")
            return ServerUrl.fromUrl(servers[index])
        }

        val asyncUrl = ArazzoContractTests.getAsyncUrl()
        if (asyncUrl != null) {
            logger.debug("Using fallback HOST:PORT URL: $asyncUrl for $apiName")
            return ServerUrl.fromUrl(asyncUrl)
        }

        throw ContractException(
            """
            Unable to determine base URL for $apiName.
            Provide a URL in OAS with a valid server index or set the default host and port.
            """.trimIndent(), breadCrumb = apiName
        )
    }

    override fun listServerUrls(): List<Pair<String?, String>> {
        // The first element of each pair is always null, so only the URLs carry information.
        return specification.getServers().map { null to it.url }
    }

    private fun findScenariosByPath(operationPath: String, step: HttpStep): List<Scenario> {
        // Expects a reference like "#/paths/~1pets~1{id}/get". Anything before "#/paths/" is
        // ignored, and the rest splits into "~1pets~1{id}" and "get", where "~1" becomes "/" to
        // give "/pets/{id}".
        val refParts = operationPath.split("#/paths/")
        if (refParts.size != 2) throw ContractException("Invalid operation path", breadCrumb = operationPath)

        val (path, httpMethod) = refParts[1].split("/", limit = 2)
        val pathWithUndescores = path.replace("~1", "/")
        // The scenario path goes through convertPathParameterStyle before comparing, the method
        // comparison ignores case, and a step without a request body accepts every content type.
        val matchingScenarios = feature.scenarios.filter {
            convertPathParameterStyle(it.path) == pathWithUndescores &&
                    it.method.equals(httpMethod, ignoreCase = true) &&
                    (step.requestBody?.matchesContentType(it.requestContentType) ?: true)
        }
        return matchingScenarios
    }

    private fun findScenariosByOperationId(operationId: String, step: HttpStep): List<Scenario> {

        // Scenarios without operation metadata never match.
        val matchingScenarios = feature.scenarios.filter { scenario ->
            val matchesOperation = scenario.operationMetadata?.operationId == operationId
            val matchesContentType = (step.requestBody?.matchesContentType(scenario.requestContentType) ?: true)
            matchesOperation && matchesContentType
        }
        return matchingScenarios
    }

    companion object Loader {
        /**
         * The canonical path is both recorded as the API source and used to parse the
         * specification.
         */
        fun fromFile(apiName: String, file: File): OpenApiData {
            return OpenApiData(
                apiName, file.canonicalPath, OpenApiSpecification.fromFile(file.canonicalPath)
            )
        }
    }
}
