package io.ralraro.grpc

import application.mcp.server.tools.captureStandardStreams
import io.ralraro.core.RalraroConfig
import io.ralraro.enterprise.exec.internal.CommandLineFactory
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.grpc.client.GrpcClient
import io.ralraro.grpc.command.config.GrpcMockConfig
import io.ralraro.grpc.descriptor.ProtoDescriptors
import io.ralraro.grpc.stub.GrpcStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The gRPC jobs through the program's own command line: `ralraro mock`, `test`, `validate`, `backward-compatibility-check`. */
class GrpcCommandLineTest {
    private fun ralraro(vararg args: String): Pair<Int, String> =
        captureStandardStreams { CommandLineFactory.createCommandLine().execute(*args) }.let { (code, out) -> code to out }

    @Test
    fun `mock, test, validate and backward-compatibility-check of a proto run from the command line up to the licence check`(@TempDir dir: File) {
        val proto = specIn(dir)
        val testPort = freePort()
        val mockPort = freePort()
        val config = File(dir, "ralraro.yaml").apply {
            writeText(
                """
                version: 2
                contracts:
                  - filesystem:
                      directory: .
                    provides:
                      - specs: [orders.proto]
                        config: {host: "$loopback", port: $testPort}
                    consumes: [orders.proto]
                """.trimIndent()
            )
        }
        val pbInWorkingDir = File("orders.pb").takeUnless { it.exists() }
        System.setProperty("CONFIG_FILE_PATH", config.path)
        System.setProperty("isTestProfile", "true")
        try {
            val feature = featureOf(proto, GrpcMockConfig())
            // `ralraro mock`: the gRPC plug-in serves the config's proto; the licence check refuses each call.
            val commandLine = CommandLineFactory.createCommandLine()
            val mock = commandLine.subcommands.getValue("mock").getCommand<MockCommand>()
            val exitCode = CompletableFuture.supplyAsync { commandLine.execute("mock", "--port", "$mockPort") }
            val deadline = System.currentTimeMillis() + 30_000
            while (runCatching { Socket(loopback, mockPort).close() }.isFailure) {
                assertTrue(System.currentTimeMillis() < deadline, "the gRPC mock did not start")
                Thread.sleep(200)
            }
            val reply = GrpcClient.with(loopback, mockPort, 5000)
                .sendRequest(pbOf(proto).path, "OrderRequest", "OrderReply", "shop.OrderService/GetOrder", """{"id": 10}""")
            assertTrue(reply.contains("\"errorCode\":2"), reply)
            mock.close()
            assertEquals(0, exitCode.get(30, TimeUnit.SECONDS))

            // `ralraro test`: one test per example against the configured host and port, each refused by the licence check.
            val stub = GrpcStub(testPort, listOf(feature), mapOf(ProtoDescriptors.loadDescriptorSet(pbOf(proto).path) to pbOf(proto).path), RalraroConfig())
            val server = serveBehindLicenceCheck(stub, listOf(feature), pbOf(proto), testPort)
            val (testCode, testOut) = try { ralraro("test") } finally { server.shutdownNow().awaitTermination() }
            assertEquals(1, testCode, testOut)
            assertTrue(testOut.contains("Tests run: 1,") && testOut.contains("licence"), testOut)

            // `ralraro validate`: a request example of the wrong type fails.
            File(dir, "orders_examples/order_10.json").writeText(
                """{"fullMethodName": "shop.OrderService/GetOrder", "request": {"id": "ten"}, "response": {"id": 10, "item": "book", "status": "SHIPPED"}}"""
            )
            val (validateCode, validateOut) = ralraro("validate", "--file", proto.path)
            assertEquals(1, validateCode, validateOut)
            assertTrue(validateOut.contains("gRPC: 1 specification(s) validated, 0 passed, 1 failed"), validateOut)
        } finally {
            System.clearProperty("isTestProfile")
            System.clearProperty("CONFIG_FILE_PATH")
            pbInWorkingDir?.delete()
        }

        // `ralraro backward-compatibility-check`: the changed proto is found against the git base and the check is refused.
        git(dir, "init", "-q")
        git(dir, "add", "orders.proto")
        git(dir, "-c", "user.email=grpc@example.com", "-c", "user.name=grpc", "commit", "-qm", "base")
        val base = proto.readText()
        // A proto that does not compile: the reason and the verdict are shown.
        proto.writeText(base + "message Broken {\n")
        val (brokenCode, brokenOut) = ralraro("backward-compatibility-check", "--repo-dir", dir.path)
        assertEquals(1, brokenCode, brokenOut)
        assertTrue(brokenOut.contains("Could not check") && brokenOut.contains("Backward compatibility: 1 specification(s) checked, 0 compatible, 1 incompatible"), brokenOut)

        proto.writeText(base.replace("  string item = 2;\n", ""))
        val (compatCode, compatOut) = ralraro("backward-compatibility-check", "--repo-dir", dir.path)
        assertEquals(1, compatCode, compatOut)
        assertTrue(compatOut.contains("1. orders.proto") && compatOut.contains("licence"), compatOut)
        assertTrue(compatOut.contains("Backward compatibility: 1 specification(s) checked, 0 compatible, 1 incompatible"), compatOut)
    }

    @Test
    fun `mock serves the proto named on the command line, with no config`(@TempDir dir: File) {
        val proto = specIn(dir)
        val port = freePort()
        val pbInWorkingDir = File("orders.pb").takeUnless { it.exists() }
        System.setProperty("CONFIG_FILE_PATH", File(dir, "ralraro.yaml").path)
        System.setProperty("isTestProfile", "true")
        try {
            val commandLine = CommandLineFactory.createCommandLine()
            val mock = commandLine.subcommands.getValue("mock").getCommand<MockCommand>()
            val exitCode = CompletableFuture.supplyAsync { commandLine.execute("mock", proto.path, "--port", "$port") }
            val reply = try {
                val deadline = System.currentTimeMillis() + 30_000
                while (runCatching { Socket(loopback, port).close() }.isFailure) {
                    assertTrue(System.currentTimeMillis() < deadline, "the gRPC mock did not start")
                    Thread.sleep(200)
                }
                featureOf(proto, GrpcMockConfig())
                GrpcClient.with(loopback, port, 5000)
                    .sendRequest(pbOf(proto).path, "OrderRequest", "OrderReply", "shop.OrderService/GetOrder", """{"id": 10}""")
            } finally {
                mock.close()
            }
            // The proto is served: the licence check refuses the call (UNKNOWN, 2).
            assertTrue(reply.contains("\"errorCode\":2"), reply)
            assertEquals(0, exitCode.get(30, TimeUnit.SECONDS))
        } finally {
            System.clearProperty("isTestProfile")
            System.clearProperty("CONFIG_FILE_PATH")
            pbInWorkingDir?.delete()
        }
    }

    private fun git(dir: File, vararg args: String) {
        val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }
}
