/*
 * Starts the OpenAPI mock through withMock, or a VirtualService directly, and calls it with the
 * JDK HttpClient to check its answers from examples and from the schema, its messages and verify
 * handlers, reloading after a spec edit, and the contract test. withMock picks a free port, runs
 * the picocli stub command, waits for readiness, runs the block with the base URL and closes the
 * mock in a finally block. Specs come from the pets resource or from itemsSpec, written into the
 * temp folder so that an items_examples folder can sit beside it. withMock and freePort are
 * internal, so the other test classes of the package use them too.
 */
package io.ralraro.openapi

import application.StubLoaderEngine
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import io.ralraro.core.VirtualServiceConfiguration.VSLogMode
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.openapi.commands.ContractTestCommandProvider
import io.ralraro.openapi.commands.StubRunnerProvider
import io.ralraro.openapi.examples2.ExampleBuilder
import io.ralraro.openapi.examples2.VirtualService
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The OpenAPI mock with its /_ralraro/messages and /_ralraro/verify handlers, and the contract test. */
class OpenApiMockAndContractTest {
    private val spec = File(javaClass.getResource("/openapi/pets.yaml")!!.toURI())
    /**
     * One client for all requests of a test.
     */
    private val http = HttpClient.newHttpClient()
    private val json = ObjectMapper()

    @TempDir
    lateinit var reports: File

    /**
     * Sends a GET and reads the body as a String.
     */
    private fun get(url: String): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Sends a JSON POST and reads the body as a String.
     */
    private fun post(url: String, body: String): HttpResponse<String> = http.send(
        HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    )

    @Test
    fun `mock answers from examples and the spec, lists and filters its messages, and counts used examples`() = withMock(spec) { base ->
        val fromExample = get("$base/pets/1")
        assertEquals(200, fromExample.statusCode())
        assertEquals("Rex", json.readTree(fromExample.body())["name"].asText())

        // No example matches id 5, so the answer is generated from the schema.
        val generated = get("$base/pets/5")
        assertEquals(200, generated.statusCode())
        assertTrue(json.readTree(generated.body())["id"].isInt, generated.body())

        assertEquals(201, post("$base/pets", """{"name": "Tom"}""").statusCode())

        // Messages are listed in arrival order; only the three pet requests appear.
        val all = json.readTree(get("$base/_ralraro/messages").body())
        assertEquals(listOf("/pets/1", "/pets/5", "/pets"), all.map { it["http-request"]["path"].asText() })
        // A query key names a request part to filter on, here the method.
        val posts = json.readTree(get("$base/_ralraro/messages?REQUEST.METHOD=POST").body())
        assertEquals(listOf(201), posts.map { it["http-response"]["status"].asInt() })
        // A filter that matches nothing gives an empty array.
        assertEquals(0, json.readTree(get("$base/_ralraro/messages?REQUEST.BODY.name=Jerry").body()).size())

        // %20 is a blank id and is skipped; unused is listed with 0, giving {get_pet_1: 1,
        // add_pet: 1, unused: 0}.
        val verified = get("$base/_ralraro/verify?exampleIds=get_pet_1,%20,add_pet,unused")
        assertEquals(200, verified.statusCode())
        assertEquals(mapOf("get_pet_1" to 1, "add_pet" to 1, "unused" to 0), json.readValue(verified.body(), Map::class.java))

        // The verify handler takes exactly one parameter, named exampleIds, with a non-blank id.
        assertEquals(400, get("$base/_ralraro/verify").statusCode())
        // A parameter with another name is rejected.
        assertEquals(400, get("$base/_ralraro/verify?ids=get_pet_1").statusCode())
        // Only blank ids are rejected.
        assertEquals(400, get("$base/_ralraro/verify?exampleIds=%20,").statusCode())
        // An extra parameter is rejected.
        assertEquals(400, get("$base/_ralraro/verify?exampleIds=a&other=b").statusCode())
    }

    @Test
    fun `messages are filtered by a path parameter`() = withMock(spec) { base ->
        get("$base/pets/1")
        get("$base/pets/5")
        // Filters on the id path parameter.
        val messages = json.readTree(get("$base/_ralraro/messages?REQUEST.PARAMETERS.PATH.id=5").body())
        assertEquals(listOf("/pets/5"), messages.map { it["http-request"]["path"].asText() })
    }

    /** A specification of GET /items/{id} and POST /items, with an inline example for item 3. */
    private fun itemsSpec(): File = reports.resolve("items.yaml").apply {
        // Written into the temp folder so that items_examples is created beside it.
        writeText(
            """
            openapi: 3.0.3
            info: {title: Items, version: "1"}
            paths:
              /items/{id}:
                get:
                  parameters:
                    - {name: id, in: path, required: true, schema: {type: integer}, examples: {three: {value: 3}}}
                  responses:
                    "200":
                      description: An item
                      content:
                        application/json:
                          schema: {type: object, required: [name], properties: {name: {type: string}}}
                          examples: {three: {value: {name: Cup}}}
              /items:
                post:
                  requestBody:
                    content:
                      application/json:
                        schema: {type: object, required: [count], properties: {count: {type: integer}}}
                  responses:
                    "201":
                      description: Created
                      content:
                        application/json:
                          schema: {type: object, required: [id], properties: {id: {type: integer}}}
            """.trimIndent()
        )
    }

    @Test
    fun `mock serves the inline examples of the spec`() = withMock(itemsSpec()) { base ->
        assertEquals("Cup", json.readTree(get("$base/items/3").body())["name"].asText())
        // The inline example three is counted under its own name.
        assertEquals(1, json.readTree(get("$base/_ralraro/verify?exampleIds=three").body())["three"].asInt())
    }

    @Test
    fun `a virtual service serving two specs still serves both after one of them is edited`() {
        val items = itemsSpec()
        // A copy of pets beside items, so both specs are in the same folder.
        val pets = reports.resolve("pets.yaml").apply { writeText(spec.readText()) }
        val stubs = StubLoaderEngine().loadStubs(listOf(ContractPathData("", pets.path), ContractPathData("", items.path)), emptyList(), reports.resolve("ralraro.yaml").path, false)
        // The port is chosen by the OS and released for the service to bind.
        val service = VirtualService("127.0.0.1", ServerSocket(0).use { it.localPort }, stubs, logMode = VSLogMode.ALL)
        service.start()
        try {
            // Requests reach this handler only past the licence check, so it is read directly.
            val handler = VirtualService::class.java.getDeclaredField("defaultHandler").apply { isAccessible = true }.get(service) as ExampleBuilder
            // Adds /boxes right under paths, indented like /items/{id}, so it becomes a new path.
            val edited = items.readText().replace("paths:\n", "paths:\n  /boxes:\n    get:\n      responses:\n        \"200\": {description: Boxes}\n")
            // The watcher registers the folder on its own thread: write until the reload is seen.
            val deadline = System.currentTimeMillis() + 20_000
            // Rewrites the file each second until a loaded feature has a /boxes scenario or the
            // deadline passes.
            while (handler.features.none { feature -> feature.scenarios.any { it.path == "/boxes" } } && System.currentTimeMillis() < deadline) {
                items.writeText(edited)
                Thread.sleep(1000)
            }
            assertTrue(handler.features.any { feature -> feature.scenarios.any { it.path == "/boxes" } }, "the edit was not reloaded")
            // After the reload both specs are still loaded, one feature each.
            assertEquals(listOf("items.yaml", "pets.yaml"), handler.features.map { File(it.path).name }.sorted())
        } finally {
            // Runs even when an assertion fails.
            service.stop()
        }
    }

    @Test
    fun `an example matches an integer field with a dollar-match`() {
        val spec = itemsSpec()
        reports.resolve("items_examples").mkdirs()
        // $match(dataType: number) lets any number stand for count.
        reports.resolve("items_examples/any_count.json").writeText(
            """{"http-request": {"method": "POST", "path": "/items", "headers": {"Content-Type": "application/json"}, "body": {"count": "${'$'}match(dataType: number)"}},
               "http-response": {"status": 201, "body": {"id": 77}}}"""
        )
        // Posting count 5 matches the example and returns id 77.
        withMock(spec) { base -> assertEquals(77, json.readTree(post("$base/items", """{"count": 5}""").body())["id"].asInt()) }
    }

    @Test
    fun `an example whose request has a body but no Content-Type is served`() {
        val spec = itemsSpec()
        reports.resolve("items_examples").mkdirs()
        // The request has a body but no headers.
        reports.resolve("items_examples/post.json").writeText(
            """{"http-request": {"method": "POST", "path": "/items", "body": {"count": 2}}, "http-response": {"status": 201, "body": {"id": 88}}}"""
        )
        withMock(spec) { base -> assertEquals(88, json.readTree(post("$base/items", """{"count": 2}""").body())["id"].asInt()) }
    }

    @Test
    fun `contract test passes against a conforming service and fails on a wrong response`() {
        val tests = ContractTestCommandProvider(InsightsReportOptionsWithConfig())
        // Against the mock, the spec's examples pass.
        withMock(spec) { base ->
            assertEquals(ExitCode.SUCCESS, tests.run(listOf(spec.path, "--testBaseURL", base, "--report-dir", reports.path)))
        }

        // A service whose pets have a string id breaks the contract.
        val wrong = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same body, whose string id breaks the schema.
        wrong.createContext("/") { exchange ->
            val body = """{"id": "seven", "name": "Tom"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") 201 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        wrong.start()
        try {
            val base = "http://127.0.0.1:${wrong.address.port}"
            assertEquals(ExitCode.FAILURE, tests.run(listOf(spec.path, "--testBaseURL", base, "--report-dir", reports.path)))
        } finally {
            // Releases the port even on failure.
            wrong.stop(0)
        }
    }
}

/** Runs [block] with the base URL of the program's OpenAPI mock of [spec] on a free loopback port. */
internal fun <T> withMock(spec: File, block: (String) -> T): T {
    // Picks the port before starting, so the URL can be built.
    val port = freePort()
    val mock = StubRunnerProvider(InsightsReportOptionsWithConfig()).createStubCommand()
    // Unmatched arguments are tolerated instead of failing the parse.
    CommandLine(mock).setUnmatchedArgumentsAllowed(true).execute(spec.path, "--host", "127.0.0.1", "--port", "$port")
    try {
        // checkReadiness is a suspend function; waiting on it keeps the block from calling the
        // mock too early.
        runBlocking { mock.checkReadiness() }
        return block("http://127.0.0.1:$port")
    } finally {
        // Closing in finally stops the mock even when the block throws.
        mock.close()
    }
}

/**
 * Port 0 makes the OS pick a free port, and use closes the socket so the port can be bound again.
 */
internal fun freePort(): Int = ServerSocket(0).use { it.localPort }
