/*
 * Runs a gRPC mock server built from proto specs. The companion factory generates and loads a
 * descriptor set (.pb) for each spec and turns each spec into a feature whose scenarios drive the
 * stub. start builds service definitions from those descriptor sets, then launches the server on a
 * background thread coordinated by two latches. Each call is matched to a scenario, checked for
 * unknown fields and against the request pattern, and answered with a generated message or a
 * scripted error status. Every answered exchange goes to listeners and into mockExchanges, which
 * stop reads to write the usage report before shutting down; the expected order is create, start,
 * then stop or close.
 */
package io.ralraro.grpc.stub

import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors.MethodDescriptor
import com.google.protobuf.DynamicMessage
import com.google.protobuf.util.JsonFormat
import com.google.rpc.Status as RpcStatus
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerBuilder
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.protobuf.ProtoUtils
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.utilities.exitWithMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.grpc.command.config.GrpcConfig
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.grpc.coverage2.CoverageReportWriter
import io.ralraro.grpc.coverage2.MockCoverageCollector
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.model.GrpcStatus
import io.ralraro.grpc.model.RpcContract
import io.ralraro.grpc.proto.isProtoFile
import io.ralraro.grpc.proto2.ProtoSpec
import io.ralraro.grpc.scenario.GrpcScenario
import io.ralraro.grpc.support.ConfigHelper
import io.ralraro.grpc.support.JSON_PRINTER
import io.ralraro.grpc.support.getLineSeparator
import io.ralraro.grpc.support.logWarning
import io.ralraro.grpc.support.parseJsonToMap
import io.ralraro.grpc.support.toCamelCase
import io.ralraro.grpc.support.toFileFromPath
import io.ralraro.grpc.support.valueToObject
import io.ralraro.grpc.api.GrpcMockListener
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.commands.InsightsReportOptions
import java.io.Closeable
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * GrpcStub serves as a mock server for gRPC services, implementing the Closeable interface.
 *
 * The server needs to be started and shut down explicitly by invoking the `start` and `stop` methods, respectively.
 */

class GrpcStub(
    private val serverPort: Int,
    private val features: List<GrpcFeature>,
    private val descriptorSetToPbFilePath: Map<FileDescriptorSet, String>,
    private val ralraroConfig: RalraroConfig = ConfigHelper.loadConfig(),
    private val insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
    private val listeners: List<GrpcMockListener> = listOf()
): Closeable {

    /**
     * Assigned on the server thread inside startServerThread, so other methods check
     * ::server.isInitialized or go through runCatching in case start never ran or failed before
     * build.
     */
    private lateinit var server: Server
    private var serverThread: Thread? = null
    /**
     * The server thread parks on shutdownLatch after a successful start; startedLatch is counted
     * down only once the server has started, and start waits on it for at most 5 seconds.
     */
    private val shutdownLatch = CountDownLatch(1) // Latch for stopping the server
    private val startedLatch = CountDownLatch(1) // Latch to indicate the server has started

    /**
     * All scenarios of all features, flattened in feature order; findService's first-match
     * fallback depends on this order.
     */
    private val services = features.flatMap { it.scenarios }
    private var startTime: Long = 0
    /**
     * Records are appended from gRPC call threads while stop reads the list for the report, hence
     * a copy-on-write list.
     */
    private val mockExchanges = CopyOnWriteArrayList<GrpcTestResultRecord>()

    companion object {
        // Lets Java callers invoke the factory as a static method on GrpcStub.
        @JvmStatic
        fun createGrpcStub(
            port: Int,
            specPaths: List<String>? = null,
            ralraroConfig: RalraroConfig = ConfigHelper.loadConfig(),
            grpcConfig: GrpcConfig? = null,
            insightsReportOptions: InsightsReportOptions = InsightsReportOptions.sniff(),
        ): GrpcStub {
            // Lifecycle setup and option validation run before any spec is read, so a bad insights
            // option fails before any descriptor file is generated.
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC, ralraroConfig)
            insightsReportOptions.validate()
            // A null specPaths falls back to the config's consumes section, which exits when
            // nothing is found; an explicit empty list yields a stub with no features and no
            // descriptors.
            val specFilePaths = specPaths ?: grpcStubSpecFilePaths()
            val descriptorSetToPbFilePath = getDescriptorSetToPbFilePathPair(specFilePaths, grpcConfig)
            // Features keep the order of specFilePaths, and each spec is paired with the .pb name
            // derived from its base name.
            val features = specFilePaths.map {
                ProtoSpec.load(it.toFileFromPath(), pbFileNameFor(it), ralraroConfig, grpcConfig).toContract()
            }
            return GrpcStub(port, features, descriptorSetToPbFilePath, ralraroConfig, insightsReportOptions)
        }

        fun grpcStubSpecFilePaths(configFileName: String = io.ralraro.core.configFileName): List<String> {
            // Uses the config file's absolute location, so a relative configFileName still
            // resolves to a canonical .ralraro directory next to it.
            val contractConsumesPath = File(configFileName).absoluteFile.parentFile.resolve(".ralraro").canonicalPath
            val specFilePaths = contractFilePathsFrom(configFileName, contractConsumesPath) { contractSource ->
                filterGrpcContracts(contractSource)
            }.map { it.path }
            if (specFilePaths.isEmpty()) {
                exitWithMessage(
                    "Load Error -${getLineSeparator()}" +
                        "No gRPC specifications (.proto files) found in $configFileName under the consumes section"
                )
            }
            return specFilePaths
        }

        fun getDescriptorSetToPbFilePathPair(
            specFilePaths: List<String>,
            grpcConfig: GrpcConfig? = null,
        ): Map<FileDescriptorSet, String> {
            // Each descriptor set is generated, checked for existence and loaded before the next
            // spec's, so specs sharing a base name (and so one .pb file) still get their own set.
            // Keyed by the loaded set, so two paths producing equal sets collapse into one entry
            // and the later path is kept.
            return specFilePaths.associate { specFilePath ->
                ProtoDescriptors.generateDescriptorSet(specFilePath, pbFileNameFor(specFilePath), grpcConfig)
                // Generation is followed by an existence check, so a descriptor that was not
                // produced fails here with a ContractException rather than inside
                // loadDescriptorSet.
                validateDescriptorFiles(listOf(pbFileNameFor(specFilePath)))
                ProtoDescriptors.loadDescriptorSet(pbFileNameFor(specFilePath)) to pbFileNameFor(specFilePath)
            }
        }

        // Directories are dropped, so the .pb file is written relative to the working directory;
        // for example "protos/user.proto" becomes "user.pb".
        private fun pbFileNameFor(specFilePath: String) = "${File(specFilePath).nameWithoutExtension}.pb"

        private fun validateDescriptorFiles(descriptorFilePaths: List<String>) {
            descriptorFilePaths.forEach { path ->
                if (!File(path).exists()) {
                    throw ContractException("The descriptor set with path: $path does not exist")
                }
            }
        }

        private fun filterGrpcContracts(source: ContractSource): List<ContractSourceEntry> {
            return source.stubContracts.filter { it.path.isProtoFile() }
        }
    }

    /**
     * Starts the server asynchronously in a new thread.
     */
    fun start() {
        // All failures, including the timeout below, are rewrapped with the "Failed to start the
        // server." prefix.
        try {
            startTime = Instant.now().toEpochMilli()
            // Definitions from every descriptor set are flattened into one list for a single
            // server.
            val definitions = descriptorSetToPbFilePath.entries.flatMap { (descriptorSet, pbFilePath) ->
                buildServiceDefinitions(descriptorSet, pbFilePath)
            }
            startServerThread(serverPort, definitions)
            // If start() throws on the server thread (for example, the port is already bound), the
            // latch is never counted down, so this only fails after the full 5-second wait.
            if (startedLatch.await(5, TimeUnit.SECONDS)) {
                return
            } else {
                throw ContractException("Failed to start the server within 5 seconds.")
            }
        } catch (e: Exception) {
            throw ContractException("Failed to start the server." + getLineSeparator() + e.message)
        }
    }

    fun stop() {
        // The report is built and written before shutdown, while the server is still accepting
        // calls.
        val reportDirPath = ConfigHelper.grpcReportDir(ralraroConfig).resolve("stub")
        val report = MockCoverageCollector(ralraroConfig).apply(::addReportDataTo).buildReport()
        CoverageReportWriter.writeMockUsageReport(reportDirPath, report, insightsReportOptions)
        shutdown()
    }

    internal fun addReportDataTo(mockUsage: MockCoverageCollector) {
        mockUsage.addSpecFiles(features.map { it.specification })
        mockUsage.addResults(mockExchanges)
    }

    internal fun shutdown() {
        // The server stops first; counting down the latch and interrupting then release the
        // thread, and join waits for its finally block, which deletes the .pb files.
        stopServer()
        shutdownLatch.countDown() // Signal to stop the server
        serverThread?.interrupt()
        serverThread?.join()
        if (::server.isInitialized) server.awaitTermination() // In case the server awaiting its termination
    }

    // Function to get server binds (host and port)
    fun getServerBinds(): Pair<String, Int> {
        // Before start this returns the configured port; once the server is built it returns the
        // port actually bound, which differs when 0 was requested.
        val port = if (::server.isInitialized) server.port else serverPort
        return Pair("localhost", port)
    }

    /**
     * Closing through use also writes the mock usage report, not just the shutdown.
     */
    override fun close() = stop()

    // Starts the gRPC server on the specified port with the provided service definitions.
    private fun startServerThread(port: Int, services: List<ServerServiceDefinition>) {
        serverThread = Thread {
            try {
                // Build and start happen on this thread; an exception other than
                // InterruptedException leaves it without counting down startedLatch.
                server = ServerBuilder.forPort(port)
                    .addServices(services)
                    .permitKeepAliveWithoutCalls(true)
                    .build()
                    .start()
                logWarning("Server started, listening on $port")
                startedLatch.countDown()
                // Keeps the thread alive until shutdown releases the latch.
                shutdownLatch.await()
            } catch (e: InterruptedException) {
                // shutdown interrupts this thread right after counting down the latch, so both a
                // normal wake-up and an interrupt reach the finally block.
                Thread.currentThread().interrupt()
            } finally {
                logWarning("Shutting down server...")
                // The generated descriptor set files are removed once the server goes down
                descriptorSetToPbFilePath.values.forEach { File(it).delete() }
                // May run a second time after shutdown's own stopServer; runCatching in stopServer
                // absorbs any failure.
                stopServer()
                logWarning("Server shut down")
            }
        }
        serverThread?.start()
    }

    private fun stopServer() {
        // Swallows the exception from an uninitialised lateinit server as well as any shutdown or
        // termination error, so callers need not check state.
        runCatching { server.shutdown().awaitTermination() }
    }

    // Builds service definitions by finding services in the given descriptor set and proto file.
    private fun buildServiceDefinitions(
        descriptorSet: FileDescriptorSet,
        protoFilePath: String
    ): List<ServerServiceDefinition> {
        // Each scenario's service is looked up in this descriptor set; scenarios whose service is
        // not in this file give null and are dropped.
        return services.mapNotNull { service ->
            val fileDescriptorProto = ProtoDescriptors.findFileProto(descriptorSet, protoFilePath)
            val serviceDescriptor = ProtoDescriptors.findServiceDescriptor(fileDescriptorProto, service.serviceName, descriptorSet)
            serviceDescriptor?.let {
                // This handler runs once per incoming call; the order below fixes which scenario
                // every later failure record is attached to.
                ProtoDescriptors.buildServerServiceDefinition(it) { requestMessage, responseBuilder, method ->
                    val receivedAt = Instant.now().toEpochMilli()
                    // Licence use is recorded before any matching or validation takes place.
                    LicenseResolver.utilize(
                        LicensedProduct.ENTERPRISE,
                        RalraroFeature.MOCK,
                        listOf(RalraroProtocol.GRPC)
                    )
                    val requestJson = JSON_PRINTER.print(requestMessage)
                    // The scenario is resolved first because both unknown-field and request
                    // failures need it for their records.
                    val matchedScenario = findService(service.serviceName, method.name, requestJson)
                    // The JSON printed above carries no unknown fields, so validateRequest alone
                    // could not detect them; this check uses the message itself.
                    validateUnknownFields(matchedScenario, requestMessage, receivedAt)
                    logWarning("Received request >> ${service.serviceName}/${method.name}")
                    logWarning("Request: $requestJson")
                    validateRequest(requestJson, matchedScenario, receivedAt)
                    // Failures leave the handler as exceptions: ContractException from
                    // failWithError or a status exception from respondWithError.
                    buildMockResponse(responseBuilder, method, matchedScenario, fileDescriptorProto, requestJson, descriptorSet, receivedAt)
                }
            }

        }
    }

    // Finds a gRPC service based on service name, RPC name, and request JSON.
    private fun findService(serviceName: String, rpcName: String, requestJson: String): GrpcScenario {
        // Both sides are compared as parsed maps, so key order and whitespace are ignored. For
        // example, with two Get scenarios whose examples are {"id":1} and {"id":2}, a request
        // {"id":2} picks the second, while {"id":3} falls back to the first declared Get.
        return services.firstOrNull {
            it.serviceName == serviceName && rpcName == it.rpc.name && it.rpc.requestType.example != null && it.rpc.requestType.exampleText()?.parseJsonToMap() == requestJson.parseJsonToMap()
        } ?: services.first {
            it.serviceName == serviceName && rpcName == it.rpc.name
        }
    }

    // Handles an error by logging it and throwing an exception.
    private fun failWithError(scenario: GrpcScenario, requestJson: String, value: Value?, message: String, receivedAt: Long): Nothing {
        // The failure is recorded with UNKNOWN status, and its duration counts from when the call
        // was received. It is sent to listeners but not added to mockExchanges, so it does not
        // appear in the usage report.
        val result = Result.Failure(message)
        val record = GrpcTestResultRecord(
            grpcResult = result, scenario = scenario, duration = Instant.now().toEpochMilli() - receivedAt, testType = "Mock",
            request = requestJson, response = value?.toStringLiteral(),
            responseStatus = Status.UNKNOWN.code.toString(), status = GrpcStatus(Status.UNKNOWN.code.value(), message)
        )
        logWarning(message)
        notifyListeners(record)
        throw ContractException(message)
    }

    // Validates the request JSON against the contract.
    private fun validateRequest(requestJson: String, scenario: GrpcScenario, receivedAt: Long) {
        val rpcScenario = scenario.rpc
        // The request is checked by parsing it with the scenario's resolver and matching it
        // against the same request pattern.
        val requestValue = rpcScenario.requestPattern.parse(requestJson, rpcScenario.resolver)
        val result = rpcScenario.requestPattern.matches(requestValue, rpcScenario.resolver)
        if (!result.isSuccess()) {
            failWithError(scenario, requestJson, value = null, message = "Invalid request: $requestJson" + getLineSeparator() + "Reason: ${result.reportString()}", receivedAt = receivedAt)
        }
    }

    // Builds the mock response for the gRPC method.
    private fun buildMockResponse(builder: DynamicMessage.Builder, method: MethodDescriptor, scenario: GrpcScenario, fileDescriptorProto: FileDescriptorProto, requestJson: String, descriptorSet: FileDescriptorSet, receivedAt: Long): DynamicMessage {

        val startedAt = Instant.now().toEpochMilli()
        val rpcScenario = scenario.rpc

        // A request that exactly matches the scenario's example takes its response from
        // responseType; any other request gets a value generated from responsePattern.
        val responseValue = (if (matchesPattern(rpcScenario,requestJson)) {
            rpcScenario.responseType.generateValue(rpcScenario.resolver)
        } else {
            rpcScenario.responsePattern.generate(rpcScenario.resolver)
        })

        // Checked before conversion because an errorCode/errorMessage object does not correspond
        // to the method's output fields; respondWithError never returns.
        if (isErrorResponse(responseValue)) respondWithError(requestJson, responseValue, scenario, startedAt)

        // Conversion errors are turned into a failure record that carries the generated response
        // value.
        try {
            val dynamicMessage =
                convertToDynamicMessage(responseValue, builder, rpcScenario, method, fileDescriptorProto, descriptorSet)
            // Duration here counts from startedAt, so it excludes matching and validation time,
            // unlike failure records, which count from receivedAt.
            val record = GrpcTestResultRecord(
                grpcResult = Result.Success(),
                scenario = scenario,
                duration = Instant.now().toEpochMilli() - startedAt,
                testType = "Mock",
                request = requestJson,
                response = responseValue.toStringLiteral(),
                responseStatus = Status.OK.code.toString(),
                status = GrpcStatus(Status.OK.code.value())
            )
            notifyListeners(record)
            mockExchanges.add(record)
            return dynamicMessage
        } catch (e: Throwable) {
            failWithError(scenario, requestJson, responseValue, "Failed to convert the response to dynamic message: ${exceptionCauseMessage(e)}", receivedAt)
        }
    }

    private fun respondWithError(
        requestJson: String,
        responseValue: Value,
        scenario: GrpcScenario,
        startedAt: Long
    ) : Nothing {
        if (responseValue !is JSONObjectValue) throw Status.UNKNOWN.asRuntimeException()

        // isErrorResponse has already confirmed both keys and their types, so these non-null
        // assertions and casts hold.
        val errorCode = (responseValue.jsonObject["errorCode"]!! as NumberValue).number.toInt()
        val errorMessage = (responseValue.jsonObject["errorMessage"]!! as StringValue).string

        // fromCodeValue maps a known code such as 5 to NOT_FOUND and an out-of-range one such as
        // 99 to UNKNOWN; the description is then replaced by errorMessage.
        val grpcStatusCode = Status.fromCodeValue(errorCode)

        // A google.rpc.Status with the same code and message is attached as metadata, so clients
        // reading rich error details get the same values.
        val rpcStatus = RpcStatus.newBuilder()
            .setCode(grpcStatusCode.code.value())
            .setMessage(errorMessage)
            .build()

        val grpcStatus = grpcStatusCode.withDescription(errorMessage)

        val statusException = grpcStatus.asRuntimeException(rpcStatus.toMetadata())

        // The outcome is a Success because returning the scripted error is the expected behaviour;
        // the actual gRPC code is kept in responseStatus and status.
        val record = GrpcTestResultRecord(
            grpcResult = Result.Success(),
            scenario = scenario,
            duration = Instant.now().toEpochMilli() - startedAt,
            testType = "Mock",
            request = requestJson,
            response = responseValue.toStringLiteral(),
            responseStatus = grpcStatusCode.code.toString(),
            status = GrpcStatus(grpcStatusCode.code.value(), errorMessage)
        )

        mockExchanges.add(record)
        notifyListeners(record)
        throw statusException
    }

    // Converts the response value to a DynamicMessage.
    private fun convertToDynamicMessage(responseValue: Value, builder: DynamicMessage.Builder, rpcScenario: RpcContract, method: MethodDescriptor, fileDescriptorProto: FileDescriptorProto, descriptorSet: FileDescriptorSet): DynamicMessage {
        // A non-object value is wrapped in quotes and merged as a JSON string with unknown fields
        // ignored; a parse failure surfaces in buildMockResponse's catch.
        if (responseValue !is JSONObjectValue) {
            JsonFormat.parser().ignoringUnknownFields().merge("\"${responseValue.toStringLiteral()}\"", builder)
            return builder.build()
        }

        val fields = method.outputType.fields
        // Proto field names are looked up by their camelCase form, so field order_id reads key
        // orderId; a missing key leaves that field unset.
        val fieldValues = fields.mapNotNull { it to (responseValue.jsonObject[it.name.toCamelCase()] ?: return@mapNotNull null) }.toMap()
        // Scalar fields have no message type, and the access throws, so "" stands in; these names
        // are read only for deferred fields.
        val typeNames = fields.associateWith { runCatching { it.messageType.name }.getOrDefault("") }

        fieldValues.forEach { (field, value) ->
            when {
                // The list case is tested before the single-message case; each element map becomes
                // a message of the field's type, and the casts assume valueToObject returned maps.
                rpcScenario.isDeferredListField(field.name.toCamelCase()) -> {
                    val rawValue = valueToObject(value) as List<Map<String, Any>>
                    val messageType = ProtoDescriptors.findMessageDescriptor(fileDescriptorProto, typeNames.getValue(field), descriptorSet)
                    builder.setField(field, rawValue.map { ProtoDescriptors.mapToMessage(it, messageType) })
                }

                rpcScenario.isDeferredField(field.name.toCamelCase()) -> {
                    val rawValue = valueToObject(value) as Map<String, Any>
                    val messageType = ProtoDescriptors.findMessageDescriptor(fileDescriptorProto, typeNames.getValue(field), descriptorSet)
                    builder.setField(field, ProtoDescriptors.mapToMessage(rawValue, messageType))
                }

                else -> {
                    // Plain fields go through convertFieldValue to reach the descriptor's expected
                    // Java type.
                    builder.setField(field, ProtoDescriptors.convertFieldValue(field, valueToObject(value)))
                }
            }
        }

        return builder.build()
    }

    // Wraps the rpc status in metadata so that it travels with the error response.
    private fun RpcStatus.toMetadata(): Metadata {
        val metadata = Metadata()
        // The metadata key is derived from the RpcStatus message type, so it is binary and holds
        // the serialised status.
        metadata.put(ProtoUtils.keyForProto(RpcStatus.getDefaultInstance()), this)
        return metadata
    }

    // An error response is an object holding exactly a numeric errorCode and a string errorMessage.
    private fun isErrorResponse(responseValue: Value): Boolean {
        if (responseValue !is JSONObjectValue) return false
        // Exactly two keys: {"errorCode":5,"errorMessage":"x"} counts as an error, while adding
        // any third key makes it a normal response.
        if (responseValue.jsonObject.size != 2) return false

        if (!responseValue.jsonObject.containsKey("errorCode") || !responseValue.jsonObject.containsKey("errorMessage")) return false

        return responseValue.jsonObject["errorCode"] is NumberValue && responseValue.jsonObject["errorMessage"] is StringValue
    }

    // Checks if the request JSON matches the request example of the scenario.
    private fun matchesPattern(rpcScenario: RpcContract, requestJson: String): Boolean {
        // Without an example nothing can match exactly, so buildMockResponse falls back to
        // responsePattern.
        if (rpcScenario.requestType.example == null) return false

        // Each example value becomes an exact-match pattern where exactMatchElseType allows,
        // otherwise a type pattern; a null pattern means no exact match.
        val pattern = rpcScenario.requestType.examplePattern(rpcScenario.resolver, ::toExactPattern) ?: return false

        return pattern.matches(rpcScenario.requestPattern.parse(requestJson, rpcScenario.resolver), rpcScenario.resolver).isSuccess()
    }

    // Validates that there are no unknown fields in the dynamic message, logging an error if unknown fields are found.
    private fun validateUnknownFields(scenario: GrpcScenario, dynamicMessage: DynamicMessage, receivedAt: Long) {
        // Unknown fields appear when the received bytes contain field numbers or wire types that
        // the descriptor does not expect.
        if (dynamicMessage.unknownFields.serializedSize != 0) {
            val errorMessage = "The request contains fields that do not conform to the protobuf schema.\n" +
                    "It is possible that the sequence or the type of the fields have changed."
            // Printed again here because findService's JSON is not passed in; unknown fields are
            // absent from this text as well.
            val requestJson = JSON_PRINTER.print(dynamicMessage)
            failWithError(
                scenario = scenario,
                requestJson = requestJson,
                value = null,
                message = errorMessage,
                receivedAt = receivedAt,
            )
        }
    }

    private fun toExactPattern(it: Value): Pattern {
        return it.exactMatchElseType()
    }

    private fun notifyListeners(record: GrpcTestResultRecord) {
        // Each listener failure is swallowed, so one listener cannot break the call or stop later
        // listeners from being notified.
        listeners.forEach { listener -> runCatching { listener.onExchange(record) } }
    }
}
