package io.ralraro.graphql

import application.mcp.server.tools.captureStandardStreams
import io.ralraro.enterprise.exec.internal.CommandLineFactory
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Jobs Q1-Q4 through the program's own command line: `ralraro mock`, `test`, `validate`, `backward-compatibility-check`. */
class GraphQLCommandLineTest {
    private fun ralraro(vararg args: String): Pair<Int, String> =
        captureStandardStreams { CommandLineFactory.createCommandLine().execute(*args) }.let { (code, out) -> code to out }

    @Test
    fun `mock, test, validate and backward-compatibility-check of an SDL run from the command line up to the licence check`(@TempDir dir: File) {
        val sdl = resource("products.graphqls").copyTo(File(dir, "products.graphqls"))
        val port = freePort()

        // `ralraro mock` of an SDL without examples: no licensed feature is used, so the mock answers and serves GraphiQL.
        val commandLine = CommandLineFactory.createCommandLine()
        val mock = commandLine.subcommands.getValue("mock").getCommand<MockCommand>()
        val exitCode = CompletableFuture.supplyAsync { commandLine.execute("mock", sdl.path, "--host", loopback, "--port", "$port") }
        try {
            val deadline = System.currentTimeMillis() + 30_000
            while (runCatching { Socket(loopback, port).close() }.isFailure) {
                assertTrue(System.currentTimeMillis() < deadline, "the GraphQL mock did not start")
                Thread.sleep(200)
            }
            val generated = postQuery(port, """{"query":"query { product(id: \"7\") { id type } }"}""")
            assertTrue(generated.statusCode() == 200 && Regex("\"type\" : \"(gadget|book|food)\"").containsMatchIn(generated.body()), generated.body())
            val graphiql = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI("http://$loopback:$port/_ralraro/graphiql")).GET().build(), HttpResponse.BodyHandlers.ofString()
            )
            assertEquals(200, graphiql.statusCode())
        } finally {
            mock.close()
        }
        assertEquals(0, exitCode.get(30, TimeUnit.SECONDS))

        // `ralraro mock` with examples: the licence check on imported examples refuses the stub at start.
        resource("products_examples").copyRecursively(File(dir, "products_examples"))
        val (mockCode, mockOut) = ralraro("mock", sdl.path, "--host", loopback, "--port", "$port")
        assertEquals(1, mockCode, mockOut)
        assertTrue(mockOut.contains("Starting graphql mock") && mockOut.contains("licence"), mockOut)

        // `ralraro test`: a test per operation and example, each refused by the licence check.
        val (testCode, testOut) = ralraro("test", sdl.path, "--host", loopback, "--port", "$port")
        assertEquals(1, testCode, testOut)
        assertTrue(testOut.contains("Tests run: 3,") && testOut.contains("licence"), testOut)

        // `ralraro validate`: the examples pass, and an example whose response has the wrong types fails.
        assertEquals(0, ralraro("validate", "--file", sdl.path).first)
        resource("bad_examples").copyRecursively(File(dir, "products_examples"))
        val (validateCode, validateOut) = ralraro("validate", "--file", sdl.path)
        assertEquals(1, validateCode, validateOut)
        assertTrue(validateOut.contains("GraphQL: 1 specification(s) validated, 0 passed, 1 failed"), validateOut)

        // `ralraro backward-compatibility-check`: the changed SDL is found against the git base and the check is refused.
        git(dir, "init", "-q")
        git(dir, "add", "products.graphqls")
        git(dir, "-c", "user.email=graphql@example.com", "-c", "user.name=graphql", "commit", "-qm", "base")
        sdl.writeText(sdl.readText().replace("  name: String!\n  type: ProductType!\n  inventory: Int\n}", "  type: ProductType!\n  inventory: Int\n}"))
        // The examples beside the SDL still select the removed field, so the new SDL does not load; the reason and the verdict are shown.
        val (unloadableCode, unloadableOut) = ralraro("backward-compatibility-check", "--repo-dir", dir.path)
        assertEquals(1, unloadableCode, unloadableOut)
        assertTrue(unloadableOut.contains("Could not check") && unloadableOut.contains("Field name in the query"), unloadableOut)
        assertTrue(unloadableOut.contains("Backward compatibility: 1 specification(s) checked, 0 compatible, 1 incompatible"), unloadableOut)

        File(dir, "products_examples").deleteRecursively()
        val (compatCode, compatOut) = ralraro("backward-compatibility-check", "--repo-dir", dir.path)
        assertEquals(1, compatCode, compatOut)
        assertTrue(compatOut.contains("1. products.graphqls") && compatOut.contains("licence"), compatOut)
        assertTrue(compatOut.contains("Backward compatibility: 1 specification(s) checked, 0 compatible, 1 incompatible"), compatOut)
    }

    private fun git(dir: File, vararg args: String) {
        val process = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }
}
