/*
 * Adapts one parsed OpenAPI specification for the Arazzo step runner: it chooses the base URL for
 * an API's requests, lists every candidate server as a label/URL pair, and maps a step's
 * operationId or operationPath onto scenarios of the feature built from the specification.
 * resolveScenario returns a single scenario and prefers 2xx ones, while selectScenarios splits all
 * matching scenarios by whether their status satisfies an assertion. Both read `feature`, which is
 * built once when the object is created. The server getters have no backing field, so they are
 * recomputed on every read.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.CandidateSource
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import java.io.File

/**
 * apiName keys the flag lookups and settings.baseUrls, and appliesTo matches it against a step's
 * source API name.
 */
data class OpenApiData(override val apiName: String, override val apiSource: String, val specification: OpenApiSpecification, private val settings: ArazzoSettings = ArazzoSettings()): SourceAdapter<StepContext, Scenario> {
    /**
     * Sources are tried in a fixed order: the per-API flag, then settings.baseUrls, then a
     * specification server at the chosen index, then the getAuthToken value. The first non-null
     * one is parsed. If none exists, a ContractException lists the servers as index=url.
     */
    override val executor: ServerUrl
        get() {
            // 1. Check if API-specific base URL flag is provided
            val flagBaseUrl = ArazzoContractTests.getFlagValue(apiName)
            if (flagBaseUrl != null) {
                logger.debug("Using API-specific base URL: $flagBaseUrl for $apiName")
                return ServerUrl.parser.parse(flagBaseUrl)
            }

            val settingBaseUrl = settings.baseUrls[apiName]
            if (settingBaseUrl != null) {
                logger.debug("Using API-specific base URL: $settingBaseUrl for $apiName")
                return ServerUrl.parser.parse(settingBaseUrl)
            }

            val specServerUrls = specification.servers.map { it.url }
            // An index outside the server list falls through to the later sources instead of
            // failing. For example, with two servers and index 2, the specification is skipped.
            val selectedIndex = ArazzoContractTests.getPort() ?: 0
            if (specServerUrls.isNotEmpty() && selectedIndex in specServerUrls.indices) {
                logger.debug("Using server URL at index $selectedIndex: '${specServerUrls[selectedIndex]}' for $apiName")
                return ServerUrl.parser.parse(specServerUrls[selectedIndex])
            }

            ArazzoContractTests.getAuthToken()?.let {
                logger.debug("Using fallback OAS server URL: $it for $apiName")
                return ServerUrl.parser.parse(it)
            }

            throw ContractException(
                """
            |Unable to determine base URL for $apiName.
            |Available servers: ${specification.servers.withIndex().joinToString(", ") { "${it.index}=${it.value.url}" }}
            |Provide a URL for $apiName, or provider servers in the OpenAPI specification and a valid server index, or an fallback oas server URL
            """.trimMargin(), apiName
            )
        }

    /**
     * Unlike executor, this returns every candidate rather than one. Configured URLs come first,
     * with flag values before settings and duplicates dropped. Then come the specification
     * servers, the fallback, and the default pair.
     */
    override val sourceHeaders: List<Pair<String, String>>
        get() {
            val fallbackUrl = ArazzoContractTests.getAuthToken()
            // Check multiple sources for configured server URLs
            val configuredServerUrls: List<String> = buildList {
                // Add from command line flag values
                ArazzoContractTests.getFlagValues(apiName).let { addAll(it) }

                // Add from settings properties
                settings.baseUrls[apiName]?.let { add(it) }
            }.distinct()

            // A bare "/" server with no description is dropped. Other servers are labelled with
            // their description, or "specification" when there is none.
            val specServerUrls: List<Pair<String, String>> = 
                specification.servers
                    .filterNot { it.url == "/" && it.description == null }
                    .map { server ->
                        (server.description ?: "specification") to server.url
                    }

            return buildList {
                configuredServerUrls.forEach { add("configured" to it) }
                addAll(specServerUrls)
                fallbackUrl?.let { add("fallback" to it) }
                // The default URL is a non-blank constant, so the list left after the blank filter
                // is never empty.
                add(defaultServerName to defaultServerUrl)
            }.filterNot { it.second.isBlank() }
        }

    override fun appliesTo(step: StepObject): Boolean {
        return step.resolveSourceApiName() == apiName
    }

    /**
     * operationId wins when both fields are set.
     */
    fun resolveScenario(step: StepContext): Scenario {
        return when {
            step.operationId != null -> findByOperationId(step.operationId, step)
            step.operationPath != null -> findByOperationPath(step.operationPath, step)
            else -> throw ContractException(
                "No scenario found for step: ${step.stepId}, please provide an operationId or operationPath",
                step.stepId
            )
        }
    }

    private fun findByOperationId(
        operationId: String,
        step: StepContext
    ): Scenario {
        // Two passes are made. The first keeps scenarios with this operationId whose content type
        // the request body accepts (any type when there is no body) and whose status is 2xx. If
        // none remain, the search is repeated without the status filter and the first result is
        // taken, so an operation with only error responses still resolves.
        val scenario = feature.scenarios
            .filter { it.operationMetadata?.operationId == operationId }
            .filter { step.requestBody == null || step.requestBody.matchesContentType(it.requestContentType) }
            .filter { it.status in 200..299 }
            .ifEmpty {
                feature.scenarios
                    .filter { it.operationMetadata?.operationId == operationId }
                    .filter { step.requestBody == null || step.requestBody.matchesContentType(it.requestContentType) }
            }
            .firstOrNull()

        return scenario ?: throw ContractException(
            """
            No matching scenario found for operationId: $operationId and contentType: ${step.requestBody?.contentType}
            """.trimIndent(),
            step.stepId
        )
    }

    private fun findByOperationPath(
        operationPath: String,
        step: StepContext
    ): Scenario {
        // For example, "api.yaml#/paths/~1pets~1{id}/get" splits into the file part and
        // "~1pets~1{id}/get". Input without exactly one "#/paths/" is rejected.
        val fileAndPointer = operationPath.split("#/paths/")
        if (fileAndPointer.size != 2) {
            throw ContractException("Invalid operation path", operationPath)
        }

        // The limit of 2 splits only at the first "/", giving "~1pets~1{id}" and "get".
        val pathsPart = fileAndPointer[1].split("/", limit = 2)
        val pathInSpec = pathsPart[0]
        val method = pathsPart[1]

        // Only "~1" is decoded, so "~1pets~1{id}" becomes "/pets/{id}". This is compared with each
        // scenario path after convertPathParameterStyle.
        val decodedPath = pathInSpec.replace("~1", "/")

        // This uses the same two-pass search as findByOperationId, with the method compared
        // ignoring case, so "get" matches "GET".
        val scenario = feature.scenarios
            .filter { convertPathParameterStyle(it.path) == decodedPath }
            .filter { it.method.equals(method, ignoreCase = true) }
            .filter { step.requestBody == null || step.requestBody.matchesContentType(it.requestContentType) }
            .filter { it.status in 200..299 }
            .ifEmpty {
                feature.scenarios
                    .filter { convertPathParameterStyle(it.path) == decodedPath }
                    .filter { it.method.equals(method, ignoreCase = true) }
                    .filter { step.requestBody == null || step.requestBody.matchesContentType(it.requestContentType) }
            }
            .firstOrNull()

        return scenario ?: throw ContractException(
            """
            No matching scenario found for operationPath: $operationPath and contentType: ${step.requestBody?.contentType}
            """.trimIndent(),
            step.stepId
        )
    }

    /**
     * Unlike resolveScenario, this has no 2xx preference. Every scenario that matches the
     * operation and content type is returned in one of the two lists.
     */
    fun selectScenarios(
        step: StepContext,
        assertion: Assertion,
        conditionResolver: ConditionResolver,
    ): ScenarioOutcome.ByOutcome<Scenario> {
        val operationId = step.operationId
        val operationPath = step.operationPath
        val allScenarios = if (operationId != null) {
            feature.scenarios.filter {
                it.operationMetadata?.operationId == operationId &&
                        (step.requestBody == null ||
                                step.requestBody.matchesContentType(it.requestContentType))
            }
        } else if (operationPath != null) {
            val fileAndPointer = operationPath.split("#/paths/")
            if (fileAndPointer.size != 2) {
                throw ContractException("Invalid operation path", operationPath)
            }
            val pathsPart = fileAndPointer[1].split("/", limit = 2)
            val pathInSpec = pathsPart[0]
            val method = pathsPart[1]
            val decodedPath = pathInSpec.replace("~1", "/")
            feature.scenarios.filter {
                convertPathParameterStyle(it.path) == decodedPath &&
                        it.method.equals(method, ignoreCase = true) &&
                        (step.requestBody == null ||
                                step.requestBody.matchesContentType(it.requestContentType))
            }
        } else {
            throw ContractException("No operationId or pathToOperation specified for step: ${step.stepId}")
        }

        // Scenarios with status 1000 never reach the assertion. They are added to both lists
        // returned below.
        val (successScenarios, others) = allScenarios.partition { it.status == 1000 }
        // statusCode is resolved in strict mode for this evaluation only; the caller's resolver is
        // not passed on.
        val pickedResolver = conditionResolver.withStrictFor("statusCode")
        val (satisfying, notSatisfying) = others.partition { matchesCondition(step, it, assertion, pickedResolver) }

        val primary = satisfying
        val secondary = notSatisfying

        // An empty notSatisfying list is allowed. The call fails only when nothing satisfies the
        // assertion and no status-1000 scenario exists.
        if (primary.isEmpty() && successScenarios.isEmpty()) {
            val statuses = others.map { it.status }.distinct().sorted().joinToString()
            throw ContractException(
                """
                |No scenario satisfies the condition:
                |$assertion
    
                |Available status codes: ${statuses.ifEmpty { "<none>" }}
                |Operation ID: ${step.operationId ?: "<not specified>"}
                |Operation Path: ${step.operationPath ?: "<not specified>"}
                |Content type: ${step.requestBody?.contentType ?: "<not specified>"}
                """.trimMargin()
            )
        }
        // The first list holds the satisfying scenarios, the second the others, and the
        // status-1000 scenarios appear in both.
        return ScenarioOutcome.ByOutcome( primary + successScenarios, secondary + successScenarios)
    }

    /**
     * A scenario is judged only by its status code, which the assertion sees as a single-item
     * "statusCode" candidate list.
     */
    private fun matchesCondition(
        step: StepContext,
        scenario: Scenario,
        assertion: Assertion,
        conditionResolver: ConditionResolver
    ): Boolean {
        // A step without successCriteria (an AND of nothing) holds for the operation's 2xx responses,
        // and fails (its inverse, an OR of nothing, as for onFailure actions) for the others.
        if (assertion == combineAll(emptyList())) return scenario.status in 200..299
        // With no criteria, a 200 scenario satisfies the plain assertion and fails its inverse,
        // and a 404 does the reverse.
        if (assertion == combineAll(emptyList()).inverse()) return scenario.status !in 200..299
        val candidateSource = CandidateSource.fromMap(
            mapOf("statusCode" to listOf(scenario.status))
        )

        // Any Throwable counts as no match and is only logged at debug level. A condition that
        // cannot be evaluated therefore lands in notSatisfying and can lead to the "No scenario
        // satisfies" exception.
        return try {
            assertion.evaluate(candidateSource, conditionResolver).isNotEmpty()
        } catch (e: Throwable) {
            logger.debug(
                e, """
                |Failed to evaluate scenario against condition
                |Step ID: ${step.stepId}
                |Operation ID: ${step.operationId ?: "<not specified>"}
                |Operation Path: ${step.operationPath ?: "<not specified>"}
                |Content type: ${step.requestBody?.contentType ?: "<not specified>"}
                |Condition:
                |$assertion
                """.trimMargin()
            )
            false
        }
    }

    /**
     * Because feature is not a primary-constructor parameter, it is left out of the data class
     * equals and hashCode, and copy() rebuilds it from the specification.
     */
    val feature: Feature = specification.toFeature()
    
    companion object FACTORY {
        private const val defaultServerName = "default"
        // This URL is used only as the last entry of sourceHeaders; executor never falls back to
        // it.
        private const val defaultServerUrl = "http://localhost:9001"

        // The canonical path is used both to load the file and as apiSource, so relative and
        // absolute forms of the same file give the same apiSource.
        fun createFromFile(apiName: String, file: File, settings: ArazzoSettings = ArazzoSettings()): OpenApiData {
            return OpenApiData(
                apiName = apiName, 
                specification = OpenApiSpecification.fromFile(file.canonicalPath),
                apiSource = file.canonicalPath,
                settings = settings,
            )
        }
    }
}
