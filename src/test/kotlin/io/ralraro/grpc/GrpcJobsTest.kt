package io.ralraro.grpc

import com.fasterxml.jackson.databind.ObjectMapper
import application.validate.ValidateCommandOptions
import com.google.protobuf.DynamicMessage
import com.google.protobuf.UnknownFieldSet
import io.grpc.CallOptions
import io.grpc.ManagedChannelBuilder
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.stub.ClientCalls
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import io.ralraro.grpc.backwardcompat.GrpcBackwardCompatibilityCommand
import io.ralraro.grpc.backwardcompat.GrpcTestExecutionListener
import io.ralraro.grpc.backwardcompat.GrpcValidateCommandFactory
import io.ralraro.grpc.client.GrpcClient
import io.ralraro.grpc.command.config.GrpcMockConfig
import io.ralraro.grpc.command.config.GrpcTestConfig
import io.ralraro.grpc.coverage.GrpcTestResultRecord
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.feature.GrpcFeature
import io.ralraro.grpc.junit.GrpcTestSettings
import io.ralraro.grpc.junit.RalraroGrpcContractTestInternal
import io.ralraro.grpc.stub.GrpcStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import java.io.File

class GrpcJobsTest {
    private val method = "shop.OrderService/GetOrder"

    private fun example(item: String, request: String = """{"id": 10}""") =
        """{"fullMethodName": "$method", "request": $request, "response": {"id": 10, "item": "$item", "status": "SHIPPED"}}"""

    private fun <T> withMock(proto: File, listener: ((GrpcTestResultRecord) -> Unit)? = null, block: (Int) -> T): T {
        val feature = featureOf(proto, GrpcMockConfig())
        val pb = pbOf(proto)
        val port = freePort()
        val stub = GrpcStub(port, listOf(feature), mapOf(ProtoDescriptors.loadDescriptorSet(pb.path) to pb.path), RalraroConfig(),
            listeners = listOfNotNull(listener?.let { io.ralraro.grpc.api.GrpcMockListener(it) }))
        val server = serveBehindLicenceCheck(stub, listOf(feature), pb, port)
        try {
            return block(port)
        } finally {
            server.shutdownNow().awaitTermination()
        }
    }

    private fun call(proto: File, port: Int, json: String): Map<*, *> =
        ObjectMapper().readValue(
            GrpcClient.with(loopback, port, 5000).sendRequest(pbOf(proto).path, "OrderRequest", "OrderReply", method, json),
            Map::class.java
        )

    @Test
    fun `the mock answers with the example's response and refuses a request the spec does not describe`(@TempDir dir: File) {
        val proto = specIn(dir)
        withMock(proto) { port ->
            assertEquals(mapOf("id" to 10, "item" to "book", "status" to "SHIPPED"), call(proto, port, """{"id": 10}"""))

            val set = ProtoDescriptors.loadDescriptorSet(pbOf(proto).path)
            val type = ProtoDescriptors.findMessageDescriptor(ProtoDescriptors.findFileProto(set, pbOf(proto).path), "OrderRequest", set)
            val unknownField = UnknownFieldSet.newBuilder().addField(99, UnknownFieldSet.Field.newBuilder().addVarint(1).build()).build()
            val request = DynamicMessage.newBuilder(type).setField(type.findFieldByName("id"), 10).setUnknownFields(unknownField).build()
            val channel = ManagedChannelBuilder.forAddress(loopback, port).usePlaintext().build()
            try {
                val error = assertThrows<StatusRuntimeException> {
                    ClientCalls.blockingUnaryCall(channel, ProtoDescriptors.createUnaryMethod(method), CallOptions.DEFAULT, request.toByteArray())
                }
                assertEquals(Status.Code.INVALID_ARGUMENT, error.status.code)
            } finally {
                channel.shutdownNow()
            }
        }
    }

    @Test
    fun `the contract test passes against the mock and fails against one that answers otherwise`(@TempDir dir: File) {
        val scenario = featureOf(specIn(dir.resolve("test")), GrpcTestConfig(loopback, 0)).scenarios.single { it.rpc.requestType.example != null }

        withMock(specIn(dir.resolve("mock"))) { port ->
            val result = scenario.executeRequest(loopback, port, 5000).result
            assertTrue(result.isSuccess(), result.reportString())
        }
        withMock(specIn(dir.resolve("wrong"), "order_10.json" to example("pen"))) { port ->
            val result = scenario.executeRequest(loopback, port, 5000).result
            assertFalse(result.isSuccess())
            assertTrue(result.reportString().contains("book"), result.reportString())
        }
    }

    @Test
    fun `the contract test takes the proto, host and port given on the command line, and a run without tests fails`(@TempDir dir: File) {
        val proto = specIn(dir)
        val pbInWorkingDir = File("orders.pb").takeUnless { it.exists() }
        withMock(proto) { port ->
            // Staged as `ralraro test orders.proto --host .. --port ..` stages them, with no config for the proto.
            RalraroGrpcContractTestInternal.settingsStaging.set(GrpcTestSettings(host = loopback, port = port, contractPaths = listOf(proto.path)))
            try {
                // The factory checks that the service answers at that host and port, then makes one test per example.
                assertEquals(listOf("Scenario: $method | EX: order_10"), RalraroGrpcContractTestInternal().grpcContractTests().toList().map { it.displayName })
            } finally {
                RalraroGrpcContractTestInternal.settingsStaging.remove()
                pbInWorkingDir?.delete()
            }
        }

        val listener = GrpcTestExecutionListener()
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().build(), listener)
        assertEquals(1, listener.exitCode())
    }

    @Test
    fun `specs sharing a file name in different directories keep their own descriptor sets`(@TempDir dir: File) {
        val shop = specIn(dir.resolve("a"))
        val store = specIn(dir.resolve("b")).apply { writeText(readText().replace("package shop;", "package store;")) }
        File(store.parentFile, "orders_examples/order_10.json").apply { writeText(readText().replace("shop.", "store.")) }
        val pbInWorkingDir = File("orders.pb").takeUnless { it.exists() }
        withMock(shop) { port ->
            RalraroGrpcContractTestInternal.settingsStaging.set(GrpcTestSettings(host = loopback, port = port, contractPaths = listOf(shop.path, store.path)))
            try {
                val internal = RalraroGrpcContractTestInternal().apply { grpcContractTests() }
                // Each spec's scenarios send their requests with the descriptor set at its specPath.
                assertEquals(listOf("shop", "store"), internal.specifications.map { spec ->
                    ProtoDescriptors.findFileProto(ProtoDescriptors.loadDescriptorSet(spec.specPath), spec.specPath).`package`
                })
            } finally {
                RalraroGrpcContractTestInternal.settingsStaging.remove()
                pbInWorkingDir?.delete()
            }
        }
    }

    @Test
    fun `validate passes the examples of a spec and fails a bad one`(@TempDir dir: File) {
        fun validate(proto: File) =
            GrpcValidateCommandFactory().validate(ValidateCommandOptions().apply { file = proto }, Strictness.STRICT)

        assertEquals(ExitCode.SUCCESS, validate(specIn(dir.resolve("good"))))
        assertEquals(ExitCode.FAILURE, validate(specIn(dir.resolve("bad"), "order_10.json" to example("book", """{"id": "ten"}"""))))
    }

    @Test
    fun `backward compatibility against the git base fails a removed required field`(@TempDir dir: File) {
        System.setProperty("isTestProfile", "true")
        val proto = specIn(dir)
        val requiredItem = "  string item = 2 [(validate.rules).required = true];\n"
        proto.writeText(proto.readText().replace("  string item = 2;\n", requiredItem))
        git(dir, "init", "-q")
        git(dir, "add", "orders.proto")
        git(dir, "-c", "user.email=grpc@example.com", "-c", "user.name=grpc", "commit", "-qm", "base")
        proto.writeText(proto.readText().replace(requiredItem, ""))
        val base = dir.resolve("base.proto").apply { writeText(git(dir, "show", "HEAD:orders.proto")) }

        // Under the test profile the command registers no shutdown tasks.
        val command = try { GrpcBackwardCompatibilityCommand() } finally { System.clearProperty("isTestProfile") }
        fun check(old: File, new: File): List<Result> {
            val newFeature = command.getFeatureFromSpecPath(new.path) as GrpcFeature
            return (command.getFeatureFromSpecPath(old.path) as GrpcFeature).scenarios.flatMap {
                @Suppress("UNCHECKED_CAST")
                command.step("findIncompatibleResults", newFeature, it) as List<Result>
            }
        }

        assertTrue(check(base, base).all { it.isSuccess() })
        assertFalse(check(base, proto).all { it.isSuccess() })
    }

    @Test
    fun `a programmatic mock tells its listener about each exchange`(@TempDir dir: File) {
        val proto = specIn(dir)
        val records = mutableListOf<GrpcTestResultRecord>()
        withMock(proto, { records.add(it) }) { port -> call(proto, port, """{"id": 10}""") }

        assertEquals(listOf("OK"), records.map { it.responseStatus })
        assertEquals(method, records.single().scenario.operationPath)
    }

    private fun git(dir: File, vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        return output
    }
}
