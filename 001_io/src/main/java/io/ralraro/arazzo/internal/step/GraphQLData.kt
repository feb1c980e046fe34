/*
 * Turns a GraphQL schema file into a workflow source that checks GraphQL steps and picks the
 * server they run against. The factory parses the schema into a Feature whose scenarios are
 * indexed by operation type and root field name. buildOperation parses the step's inline document,
 * selects exactly one operation, rejects subscriptions and introspection, and pairs every root
 * field with its scenario. Endpoint resolution tries a flag value, then the configured base URL,
 * then probes a Docker host and localhost. getDefaultExecutor skips probing, and sourceHeaders
 * lists every candidate endpoint with a label.
 */
package io.ralraro.arazzo.internal.step

import graphql.language.Document
import graphql.language.OperationDefinition
import graphql.parser.Parser
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.criteria.Assertion
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.parser.models.step.StepObject
import io.ralraro.arazzo.internal.graphql.GraphQLOperation
import io.ralraro.arazzo.internal.step.graphql.GraphQLRootField
import io.ralraro.core.Feature
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.graphql.extensions.FieldExtractor
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.reporter.model.GraphQLAPIOperation
import io.ralraro.stub.canConnect
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.seconds

data class GraphQLData(
    override val apiName: String,
    override val apiSource: String,
    val feature: Feature,
    private val settings: ArazzoSettings = ArazzoSettings()
) : SourceAdapter<GraphQLStep, GraphQLOperation> {

    /**
     * A step belongs to this source only when its resolved source API name equals apiName exactly.
     */
    override fun appliesTo(stepObject: StepObject): Boolean =
        stepObject.resolveSourceApiName() == apiName

    fun buildOperation(step: GraphQLStep): GraphQLOperation {
        // Only inline documents get through, so operationName is always null here and
        // findOperation must find a single operation.
        val (document, operationName) = extractOperationName(step)
        val parsedDocument = try {
            // Parser failures are rethrown as ContractException tagged with the step id, so
            // workflow reports point at the failing step.
            Parser().parseDocument(document)
        } catch (e: Exception) {
            throw ContractException("Invalid GraphQL operation: ${e.message}", breadCrumb = step.stepId)
        }
        val operationDefinition = findOperation(parsedDocument, operationName, breadCrumb = step.stepId)
        if (operationDefinition.operation == OperationDefinition.Operation.SUBSCRIPTION) {
            throw UnsupportedOperationException("GraphQL subscriptions are not yet supported")
        }

        // Root fields come from the chosen operation's selection set, resolved against the whole
        // parsed document.
        val rootFields = FieldExtractor.collectFieldsFromDocument(
            operationDefinition.selectionSet,
            parsedDocument
        )
        if (rootFields.isEmpty()) {
            throw ContractException("GraphQL operation does not select any root fields", breadCrumb = step.stepId)
        }
        // A query that selects __schema or __type anywhere among its root fields is rejected as a
        // whole.
        if (rootFields.any { it.name == "__schema" || it.name == "__type" }) {
            throw UnsupportedOperationException("GraphQL introspection operations are not supported in Arazzo workflows")
        }

        // The enum name is lowercased to build the scenario key, so
        // OperationDefinition.Operation.QUERY becomes "query".
        val protocolOperation = operationDefinition.operation.name.lowercase(Locale.ROOT)
        // associateBy keeps the last scenario when two scenarios map to the same API operation.
        val scenariosByOperation = feature.scenarios.associateBy { it.toApiOperation() }
        // For "query { user posts }" the lookups are GraphQLAPIOperation("query", "user") and
        // ("query", "posts"); one missing key fails the whole build.
        val resolvedRootFields = rootFields.map { field ->
            val selectedScenario = scenariosByOperation[GraphQLAPIOperation(protocolOperation, field.name)] ?: throw ContractException(
                "No GraphQL scenario found for root field '${field.name}' in operation '$protocolOperation' in source '$apiName'",
                breadCrumb = step.stepId
            )
            GraphQLRootField(field, selectedScenario)
        }

        return GraphQLOperation(
            document = document,
            parsedDocument = parsedDocument,
            operationDefinition = operationDefinition,
            rootFields = resolvedRootFields
        )
    }

    fun createOperation(
        step: GraphQLStep,
        assertion: Assertion,
        resolver: ConditionResolver
    ): ScenarioOutcome.Single<GraphQLOperation> {
        // The assertion and resolver play no part in the result; the built operation is wrapped as
        // a single outcome.
        return ScenarioOutcome.Single(buildOperation(step))
    }

    /**
     * The whole chain runs again on every read, so a read with nothing configured can block on up
     * to two 2-second connection probes.
     */
    override val executor: ExtractedServer get() {
        ArazzoContractTests.getFlagValue(apiName)
            ?.let { endpoint ->
                val server = ExtractedServer.parser.parse(endpoint)
                // The endpoint must parse to HTTP or HTTPS; any other protocol fails here rather
                // than at request time.
                if (server.protocol !in setOf(StepProtocol.HTTP, StepProtocol.HTTPS)) {
                    throw ContractException("GraphQL endpoint must use http:// or https://", breadCrumb = apiName)
                }
                logger.debug("Using API-specific endpoint: ${server.toAuthority()} for $apiName")
                return server
            }
        // A settings base URL is used only when no flag value exists for this API name.
        settings.baseUrls[apiName]?.let { endpoint ->
            val server = ExtractedServer.parser.parse(endpoint)
            if (server.protocol !in setOf(StepProtocol.HTTP, StepProtocol.HTTPS)) {
                throw ContractException("GraphQL endpoint must use http:// or https://", breadCrumb = apiName)
            }
            logger.debug("Using API-specific endpoint: ${server.toAuthority()} for $apiName")
            return server
        }

        // The Docker host is probed before localhost, so a reachable Docker host wins even if
        // localhost also listens.
        val dockerServer = ExtractedServer.parser.parse(DOCKER_ENDPOINT)
        if (runBlocking { dockerServer.host.canConnect(dockerServer.port, 2.seconds) }) {
            logger.debug("Using Docker GraphQL endpoint: ${dockerServer.toAuthority()} for $apiName")
            return dockerServer
        }

        val localServer = ExtractedServer.parser.parse(DEFAULT_ENDPOINT)
        if (runBlocking { localServer.host.canConnect(localServer.port, 2.seconds) }) {
            logger.debug("Using default GraphQL endpoint: $DEFAULT_ENDPOINT for $apiName")
            return localServer
        }

        // This is reached only when nothing is configured and neither default host accepts a
        // connection within two seconds.
        throw ContractException(
            """
            |No GraphQL endpoint configured for source $apiName
            |Default endpoints $DEFAULT_ENDPOINT and $DOCKER_ENDPOINT are not accessible, provide http[s]://host[:port] for this source
            """.trimMargin(),
            breadCrumb = apiName
        )
    }

    override fun getDefaultExecutor(): ExtractedServer {
        // Unlike executor, nothing here checks that the server is reachable, and the Docker
        // endpoint is never chosen.
        val endpoint = ArazzoContractTests.getFlagValue(apiName) ?: settings.baseUrls[apiName] ?: DEFAULT_ENDPOINT
        val server = ExtractedServer.parser.parse(endpoint)
        if (server.protocol !in setOf(StepProtocol.HTTP, StepProtocol.HTTPS)) {
            throw ContractException("GraphQL endpoint must use http[s]://host[:port]", breadCrumb = apiName)
        }
        return server
    }

    override val sourceHeaders: List<Pair<String, String>> get() {
        // Flag values and the base URL are merged, nulls and duplicates are dropped, and each is
        // labelled "configured" ahead of the two defaults.
        val configured = ArazzoContractTests.getFlagValues(apiName)
            .plus(settings.baseUrls[apiName])
            .filterNotNull()
            .distinct()
            .map { "configured" to it }
        return (configured + listOf(
            DEFAULT_LABEL to DEFAULT_ENDPOINT,
            DOCKER_LABEL to DOCKER_ENDPOINT
        )).filter { it.second.isNotBlank() }
    }

    private fun extractOperationName(step: GraphQLStep): Pair<String, String?> {
        // matchEntire needs the whole string to be a reference such as
        // "$sourceDescriptions.api.GetUser"; any other text is treated as an inline document.
        OPERATION_REFERENCE_PATTERN.matchEntire(step.graphqlOperation.operation)
            ?: return step.graphqlOperation.operation to null

        throw UnsupportedOperationException("External GraphQL operation references are not yet supported")
    }

    private fun findOperation(
        document: Document,
        operationName: String?,
        breadCrumb: String
    ): OperationDefinition {
        val operations = document.definitions.filterIsInstance<OperationDefinition>()
        // A null name matches every operation, so an unnamed request succeeds only when the
        // document holds exactly one operation.
        val matchingOperations = operations.filter { operationName == null || it.name == operationName }
        if (matchingOperations.size == 1) return matchingOperations.single()

        // The listing reads like "query GetUser, mutation <anonymous>", or "none" when the
        // document defines no operations.
        val availableOperations = operations
            .joinToString { "${it.operation.name.lowercase(Locale.ROOT)} ${it.name ?: "<anonymous>"}" }
            .ifEmpty { "none" }
        // The checks run in order: a missing name, then a duplicated name, then a document with no
        // operations, then several unnamed choices.
        val message = when {
            operationName != null && matchingOperations.isEmpty() ->
                "GraphQL operation '$operationName' was not found. Available operations: $availableOperations"
            operationName != null ->
                "GraphQL document contains ${matchingOperations.size} operations named '$operationName'; expected exactly one"
            operations.isEmpty() ->
                "GraphQL document contains no operation definitions"
            else ->
                "GraphQL step must contain exactly one operation definition, but found ${operations.size}: $availableOperations"
        }
        throw ContractException(message, breadCrumb = breadCrumb)
    }

    companion object Factory {
        private const val DEFAULT_LABEL = "default"
        private const val DEFAULT_ENDPOINT = "http://localhost:4000"
        private const val DOCKER_LABEL = "docker"
        private const val DOCKER_ENDPOINT = "http://host.docker.internal:4000"
        /**
         * ${'$'} puts a literal dollar sign into the raw string, so the pattern starts with an
         * escaped "$sourceDescriptions".
         */
        private val OPERATION_REFERENCE_PATTERN =
            Regex("""^\${'$'}sourceDescriptions\.([A-Za-z0-9_-]+)\.([_A-Za-z][_0-9A-Za-z]*)$""")

        fun create(
            name: String,
            file: File,
            settings: ArazzoSettings = ArazzoSettings()
        ): GraphQLData {
            // The canonical path becomes apiSource, so the same file reached by different relative
            // paths gives the same value.
            val schemaFile = file.canonicalFile
            val specification = GraphQLSpecification.parseFile(schemaFile.path)
            // Examples in the schema are not validated while the Feature is built.
            return GraphQLData(name, schemaFile.path, specification.toFeature(validateExamples = false), settings)
        }
    }
}

typealias GraphQLSource = GraphQLData
