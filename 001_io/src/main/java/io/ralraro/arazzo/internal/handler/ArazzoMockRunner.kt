/*
 * Starts in-process mock servers for the examples of one or more loaded Arazzo specifications,
 * with one server per kind: HTTP, GraphQL, async (Kafka only) and gRPC. startMocks splits the
 * flattened examples by kind and passes all their endpoints to ListenerConflictDetector before
 * starting anything. It then starts each kind in a fixed order and stores each server in its own
 * AtomicReference. If any step throws, it closes whatever had already started. close empties those
 * references one by one and gathers failures into a single exception, and isReady checks that
 * every kind present among the examples has a server. Every server gets the same hooks list.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.internal.examples.StepExample.AsyncExample
import io.ralraro.arazzo.internal.examples.StepExample.GraphQLExample
import io.ralraro.arazzo.internal.examples.StepExample.GrpcExample
import io.ralraro.arazzo.internal.examples.StepExample.HttpExample
import io.ralraro.arazzo.internal.parser.models.SourceDescriptionType
import io.ralraro.arazzo.internal.step.ServerUrl
import io.ralraro.arazzo.internal.step.StepProtocol
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.Source
import io.ralraro.core.SourceProvider
import io.ralraro.core.RalraroConfig
import io.ralraro.core.RalraroConfigV1V2Common
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.grpc.stub.GrpcMultiPortMock
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.contractInfoToHttpExpectations
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicReference

class ArazzoMockRunner internal constructor(
    internal val specifications: List<LoadedArazzoMockSpec>,
    workflowHooks: List<WorkFlowMockHook> = emptyList(),
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    private val brokerPort: Int = AsyncMockAPIServer.apiServerPort()
) : Closeable {
    /**
     * Examples from all specifications, in specification order; every start method and isReady
     * works from this list.
     */
    internal val workflowMocks = specifications.flatMap { it.examples }
    /**
     * Created at construction even when there are no async examples; close deletes it in the async
     * step's finally block, so it is removed even if stopping the broker throws.
     */
    private val kafkaLogDir = Files.createTempDirectory("kafka-logs").toFile()
    /**
     * Empty when no workflow hooks are given; otherwise exactly one MockEventDispatcher for the
     * single specification's feature, with a FlowTrackingHook after the caller's hooks. Because
     * property initializers run before init, an empty specification list with hooks fails here
     * with ContractException, not with the IllegalArgumentException below.
     */
    private val hooks = buildList<CombinedMockListener> {
        if (workflowHooks.isNotEmpty()) {
            if (specifications.size != 1) throw ContractException("Arazzo mock listeners are supported only for a single specification for now")
            val currentSpecification = specifications.single()
            val flowHook = FlowTrackingHook(currentSpecification.feature, workflowHooks)
            add(MockEventDispatcher(currentSpecification.feature, workflowHooks + flowHook))
        }
    }
    /**
     * Null means not started or already closed; close and isReady depend on this.
     */
    val httpStub = AtomicReference<HttpStub?>(null)
    val asyncMock = AtomicReference<AsyncMock?>(null)
    val graphQLStub = AtomicReference<GraphQLStub?>(null)
    val grpcMock = AtomicReference<GrpcMultiPortMock?>(null)


    init {
        // Runs after the initializers above, so the temporary Kafka log directory already exists
        // when this throws.
        if (specifications.isEmpty()) throw IllegalArgumentException("At least one Arazzo specification is required")
    }

    /**
     * Wraps a single specification; only with exactly one specification may hooks be non-empty.
     */
    constructor(specification: LoadedArazzoMockSpec, hooks: List<WorkFlowMockHook> = emptyList()) : this(
        listOf(specification), hooks
    )

    /**
     * One default executor per example, with duplicates removed by equality in first-seen order.
     */
    internal fun getServerEndpoints(): List<ServerUrl> = workflowMocks.map {
        when (it) {
            is GrpcExample -> it.step.apiData.getDefaultExecutor()
            is HttpExample -> it.step.apiData.getDefaultExecutor()
            is AsyncExample -> it.step.apiData.getDefaultExecutor()
            is GraphQLExample -> it.step.apiData.getDefaultExecutor()
        }
    }.distinct()

    /**
     * Conflicts are checked before any server binds; the servers then start in the order HTTP,
     * GraphQL, async, gRPC.
     */
    fun startMocks() {
        try {
            val httpMocks = workflowMocks.filterIsInstance<HttpExample>()
            val graphqlMocks = workflowMocks.filterIsInstance<GraphQLExample>()
            val asyncMocks = workflowMocks.filterIsInstance<AsyncExample>()
            val grpcMocks = workflowMocks.filterIsInstance<GrpcExample>()

            sourceSpec(httpMocks, graphqlMocks, asyncMocks, grpcMocks)
            startHttpMocks(httpMocks)
            startGraphQLMock(graphqlMocks)
            startAsyncMock(asyncMocks)
            startGrpcMocks(grpcMocks)
        } catch (ex: Throwable) {
            // Stops the servers already started before rethrowing the original failure.
            this.close()
            throw ex
        }
    }

    override fun close() {
        // Holds the first close failure; later ones are attached to it as suppressed exceptions,
        // so every server still gets a close attempt.
        var ex: Throwable? = null
        try {
            // getAndSet(null) clears the reference, so a second close skips this server.
            httpStub.getAndSet(null)?.close()
        } catch (ex2: Throwable) {
            consoleLog("Failed to close HTTP mock: ${ex2.message}")
            ex = ex?.apply { addSuppressed(ex2) } ?: ex2
        }

        try {
            graphQLStub.getAndSet(null)?.close()
        } catch (ex2: Throwable) {
            consoleLog("Failed to close GraphQL mock: ${ex2.message}")
            ex = ex?.apply { addSuppressed(ex2) } ?: ex2
        }

        try {
            asyncMock.getAndSet(null)?.stop()
        } catch (ex2: Throwable) {
            consoleLog("Failed to close async mock: ${ex2.message}")
            ex = ex?.apply { addSuppressed(ex2) } ?: ex2
        } finally {
            kafkaLogDir.deleteRecursively()
        }

        try {
            grpcMock.getAndSet(null)?.close()
        } catch (ex2: Throwable) {
            consoleLog("Failed to close gRPC mock: ${ex2.message}")
            ex = ex?.apply { addSuppressed(ex2) } ?: ex2
        }

        // Wraps the collected failure only after all four servers have had a close attempt.
        ex?.let {
            throw Exception("Failed to close mocks", ex)
        }
    }

    private fun startHttpMocks(httpMocks: List<HttpExample>) {
        if (httpMocks.isEmpty()) return
        // Keyed by apiSource, so examples sharing a source keep the authority of the last one;
        // LinkedHashMap keeps first-insertion order.
        val baseUrlToAuthority = LinkedHashMap<String, String>()
        httpMocks.forEach {
            baseUrlToAuthority[it.step.apiData.apiSource] = it.step.apiData.getDefaultExecutor().toAuthority()
        }

        val ralraroConfig = buildRalraroConfig(baseUrlToAuthority)

        // Mock data is grouped per feature to build the expectations, and features lists each
        // feature once in first-seen order.
        val groupedHttpMocks = httpMocks.groupBy({ it.step.apiData.feature }) { it.mockData }
        val features = httpMocks.map { it.step.apiData.feature }.distinct()
        val httpExpectations = contractInfoToHttpExpectations(groupedHttpMocks.map { Pair(it.key, it.value) })

        val server = HttpStub(
            features = features,
            rawHttpStubs = httpExpectations,
            log = ::consoleLog,
            ralraroConfigSource = RalraroConfigSource.fromConfigObject(ralraroConfig),
            broadCastBaseUrlMap = baseUrlToAuthority,
            listeners = hooks
        )
        server.printStartupMessage()
        // Published only after the stub is built, so isReady stays false while construction is in
        // progress.
        httpStub.getAndSet(server)
    }

    private fun startGraphQLMock(graphQLMocks: List<GraphQLExample>) {
        if (graphQLMocks.isEmpty()) return
        // Groups by feature path and lets the first example's feature stand for its group;
        // pathToEndpoints keeps the last example's endpoint for each path.
        val features = graphQLMocks.groupBy { it.step.apiData.feature.path }.values.map { examples ->
            val feature = examples.first().step.apiData.feature
            feature to examples.flatMap { it.mockData }
        }
        val pathToEndpoints =
            graphQLMocks.associate { it.step.apiData.feature.path to it.step.apiData.getDefaultExecutor().toUrl() }

        val graphQLMock = GraphQLStub.createArazzoGraphQLStub(features, pathToEndpoints, hooks)
        graphQLStub.getAndSet(graphQLMock)
    }

    private fun startAsyncMock(asyncMocks: List<AsyncExample>) {
        if (asyncMocks.isEmpty()) return
        // Mock data is grouped by the topic of each step's resolved operation; mapKeys below turns
        // each topic name into a File key.
        val topicToMocks = asyncMocks.groupBy({ it.step.apiData.resolveOperation(it.step).topic }) { it.mockData }

        val serverUrls = asyncMocks.map { it.step.apiData.getDefaultExecutor() }
        // A single non-Kafka server rejects the whole async batch before a broker starts.
        if (serverUrls.any { it.protocol != StepProtocol.KAFKA }) {
            throw ContractException("Currently only kafka is supported for workflow mocking")
        }

        // Drops non-positive ports and repeats, e.g. [9092, 0, 9092] becomes [9092].
        val ports = serverUrls.map { it.port }.filter { it > 0 }.distinct()
        val topicToDirectoryMapping = topicToMocks.mapKeys { File(it.key) }
        val asyncMock = AsyncMock.startInMemoryBroker(
            host = "localhost",
            ports = ports.distinct(),
            specToExamples = topicToDirectoryMapping,
            listeners = hooks,
            asyncProtocol = AsyncProtocol.KAFKA_PROTOCOL.value,
            logDir = kafkaLogDir.canonicalPath,
            shutdownRegistrar = shutdownRegistrar,
            apiServerPort = brokerPort
        )
        // The qualified this is needed because the local val asyncMock shadows the property.
        this@ArazzoMockRunner.asyncMock.getAndSet(asyncMock)
    }

    private fun startGrpcMocks(grpcMocks: List<GrpcExample>) {
        if (grpcMocks.isEmpty()) return
        // Groups in two levels, first by port and then by feature, giving each port its mock data
        // per feature.
        val mocksByPortAndFeature = grpcMocks.groupBy { it.step.apiData.getDefaultExecutor().port }.mapValues { (_, examples) ->
            examples.groupBy({ it.step.apiData.feature }) { it.mockData }
        }
        grpcMock.set(
            GrpcMultiPortMock.startInMemory(
                listeners = hooks,
                portToFeatureExamples = mocksByPortAndFeature,
            )
        )
    }

    private fun sourceSpec(
        httpMocks: List<HttpExample>,
        graphqlMocks: List<GraphQLExample>,
        asyncMocks: List<AsyncExample>,
        grpcMocks: List<GrpcExample>
    ) {
        // Uses effectivePort, so conflicts are checked on the port the server will actually use.
        val toSourceDescription = { server: ServerUrl, type: SourceDescriptionType ->
            MockListenerEndpoint(type, server.host, server.effectivePort())
        }
        val servers = buildList {
            httpMocks.map { it.step.apiData.getDefaultExecutor() }.forEach {
                add(toSourceDescription(it, SourceDescriptionType.OpenApi))
            }
            graphqlMocks.map { it.step.apiData.getDefaultExecutor() }.forEach {
                add(toSourceDescription(it, SourceDescriptionType.Graphql))
            }
            asyncMocks.map { it.step.apiData.getDefaultExecutor() }.forEach {
                add(toSourceDescription(it.copy(host = "localhost"), SourceDescriptionType.AsyncApi))
            }
            grpcMocks.map { it.step.apiData.getDefaultExecutor() }.forEach {
                add(toSourceDescription(it.copy(host = "0.0.0.0"), SourceDescriptionType.Protobuf))
            }
        }
        ListenerConflictDetector.reportConflicts(servers)
    }

    private fun buildRalraroConfig(
        servers: Map<String, String>
    ): RalraroConfig {
        // Produces one FullUrl test entry per base URL, with that URL's apiSource as its only
        // context.
        val source = Source(
            provider = SourceProvider.filesystem,
            test = servers.map { (context, value) ->
                SpecExecutionConfig.ObjectValue.FullUrl(value, listOf(context))
            }
        )
        return RalraroConfigV1V2Common(listOf(source))
    }

    fun isReady(): Boolean {
        // A kind counts as ready when it has no examples or its reference is set; gRPC also needs
        // the mock itself to report ready.
        val startedHttpMocks = workflowMocks.none { it is HttpExample } || httpStub.get() != null
        val startedGraphQLMocks = workflowMocks.none { it is GraphQLExample } || graphQLStub.get() != null
        val startedAsyncMocks = workflowMocks.none { it is AsyncExample } || asyncMock.get() != null
        val startedGrpcMocks = workflowMocks.none { it is GrpcExample } || grpcMock.get()?.isReady() == true

        return startedHttpMocks && startedGraphQLMocks && startedAsyncMocks && startedGrpcMocks
    }
}
