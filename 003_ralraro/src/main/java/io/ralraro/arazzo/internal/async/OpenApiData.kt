/*
 * Resolves Arazzo HTTP steps against an OpenAPI specification. The spec is converted once into a
 * feature, and its scenarios are searched by operationId or by a "#/paths/" reference, then
 * narrowed by request content type. prepare splits those matches by whether each scenario's status
 * code satisfies the step's criterion. runner picks the base URL in a fixed order: the per-API
 * state property, then the server at the configured index, then the global fallback URL; if none
 * exists, it throws.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.criteria.Criterion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.runner.ArazzoContractTests
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import java.io.File

data class OpenApiData(
    override val apiName: String,
    override val apiUrl: String,
    val specification: OpenApiSpecification,
) : StepResolver<HttpStep, Scenario> {

    /**
     * Built once at construction, so every lookup below filters the same scenario list.
     */
    val feature: Feature = specification.toFeature()

    override fun matches(stepObject: StepObject): Boolean {
        // The match is exact and case-sensitive against this apiName.
        return stepObject.resolveSourceApiName() == this.apiName
    }

    override fun runner(): ExtractedServer {
        // A per-API state property overrides both the spec servers and the fallback.
        val apiSpecificUrl = ArazzoContractTests.getStateProperty(apiName)
        if (apiSpecificUrl != null) {
            logger.debug("Using API-specific base URL: $apiSpecificUrl for $apiName")
            return ExtractedServer.parse(apiSpecificUrl)
        }

        val servers = specification.servers.map { server -> server.url }
        // With no index set, the first server is used. An empty list or an out-of-range index
        // falls through to the fallback; for example, index 2 with two servers.
        val currentIndex = ArazzoContractTests.getServerUrlIndex() ?: 0

        if (servers.isNotEmpty() && currentIndex in servers.indices) {
            logger.debug(
                "Using server URL at index $currentIndex: '${servers[currentIndex]}' for $apiName"
            )
            return ExtractedServer.parse(servers[currentIndex])
        }

        // The return inside this inline lambda exits runner itself, so the throw below runs only
        // when no fallback URL is set.
        ArazzoContractTests.getAsyncUrl()?.also { fallbackUrl ->
            logger.debug("Using fallback HOST:PORT URL: $fallbackUrl for $apiName")
            return ExtractedServer.parse(fallbackUrl)
        }

        throw ContractException(
            """
            Unable to determine base URL for $apiName.
            Provide a URL in OAS with a valid server index or set the default host and port.
            """.trimIndent(),
            apiName
        )
    }

    override fun headers(): List<Pair<String?, String>> {
        // Each server URL is paired with a null first element.
        return specification.servers.map { null to it.url }
    }

    companion object Factory {
        fun fromFile(apiName: String, file: File): OpenApiData {
            // The canonical path is both the load location and the apiUrl, so relative and
            // absolute paths to one file give equal values.
            val specification = OpenApiSpecification.fromFile(file.canonicalPath)
            return OpenApiData(apiName, file.canonicalPath, specification)
        }
    }

    override fun prepare(step: HttpStep, condition: Criterion): PartitionedScenarios<Scenario> {
        val operationId = step.operationId
        // operationId takes precedence. A set operationId that matches nothing gives an empty
        // list, not a fallback to sourceRef, and then fails below.
        val scenarios = operationId?.let { scenariosByOperationId(operationId, step) }
            ?: step.sourceRef?.let { scenariosByPath(step.sourceRef, step) }
            ?: throw ContractException("No operationId or pathToOperation specified for step: ${step.stepId}")

        // statusCode is the only name given to the resolver, and it is created with skipUnresolved
        // = true.
        val conditionResolver = ConditionResolver(setOf("statusCode"), skipUnresolved = true)
        val (success, failure) = scenarios.partition { scenario ->
            val status = scenario.status

            // A scenario passes when evaluate returns a non-empty result. Any exception during
            // evaluation puts the scenario in failure instead of aborting the partition.
            runCatching {
                val conditionParameters = mapOf("statusCode" to status)
                condition.evaluate(conditionParameters, conditionResolver).isNotEmpty()
            }.getOrElse {
                false
            }
        }

        // For example, scenarios with statuses 200 and 404 and a condition on statusCode 200 give
        // success [200] and failure [404]. If no scenario succeeds, the step throws.
        if (success.isNotEmpty()) return PartitionedScenarios(success, failure)

        throw ContractException(
            """
            |No matching scenario found for operationId: $operationId and contentType: ${step.requestBody?.contentType} which satisfy the condition:
            |$condition
            """.trimMargin(),
            step.stepId
        )
    }

    override fun resolveByOperationId(operationId: String, step: HttpStep): Scenario {
        // The first match in feature scenario order wins, after content-type filtering.
        return scenariosByOperationId(operationId, step).firstOrNull() ?: throw ContractException(
            """
            No matching scenario found for operationId: $operationId and contentType: ${step.requestBody?.contentType}
            """.trimIndent(),
            step.stepId
        )
    }

    override fun resolveByPath(operationPath: String, step: HttpStep): Scenario {
        // Uses the same first-match rule as resolveByOperationId, but looks scenarios up through
        // the path reference.
        return scenariosByPath(operationPath, step).firstOrNull() ?: throw ContractException(
            """
            No matching scenario found for operationPath: $operationPath and contentType: ${step.requestBody?.contentType}
            """.trimIndent(),
            step.stepId
        )
    }

    // The part after "#/paths/" holds the escaped path ("~1" for "/") followed by "/<method>"
    private fun scenariosByPath(path: String, step: HttpStep): List<Scenario> {
        // For example, "api.yaml#/paths/~1pets~1{id}/get" gives rawPath "~1pets~1{id}" and method
        // "get". A reference without exactly one "#/paths/" marker throws.
        val (rawPath, method) = path.split("#/paths/").takeIf { it.size == 2 }
            ?.get(1)?.split("/", limit = 2) ?: throw ContractException("Invalid operation path", path)
        // Only "~1" is unescaped, so "~1pets~1{id}" becomes "/pets/{id}".
        val specification = rawPath.replace("~1", "/")
        // Scenario paths pass through convertPathParameterStyle so they are compared in the same
        // form as the reference.
        return feature.scenarios.filter { convertPathParameterStyle(it.path) == specification }
            .filter { it.method.equals(method, ignoreCase = true) }
            .filter { scenario -> step.requestBody?.matchesContentType(scenario.requestContentType) ?: true }
    }

    private fun scenariosByOperationId(operationId: String, step: HttpStep): List<Scenario> {
        // Scenarios without operation metadata never match an operationId.
        return feature.scenarios.filter { it.operationMetadata?.operationId == operationId }
            .filter { scenario -> step.requestBody?.matchesContentType(scenario.requestContentType) ?: true }
    }
}
