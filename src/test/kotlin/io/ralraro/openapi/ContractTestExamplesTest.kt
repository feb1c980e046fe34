/*
 * Runs the contract test command against the program's own mock or against small in-process
 * HttpServer services, then checks the exit code and the reports it writes. Every run goes through
 * test, which writes into the per-test reports folder, so testNames and the direct report reads
 * must come after it. withMock, shared with the other test classes of this package, gives the
 * mock's base URL for the duration of a block. The fixture test records each request its service
 * receives, to check the order in which before fixtures, the main request and after fixtures are
 * sent.
 */
package io.ralraro.openapi

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.openapi.commands.ContractTestCommandProvider
import io.ralraro.openapi.commands2.SwaggerValidateOpenApiCommand
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File
import java.net.InetSocketAddress
import java.net.URI

/** Contract tests made from the examples and their fixtures, generative tests, a monitor flow and the HTML report. */
class ContractTestExamplesTest {
    /**
     * Loaded from the test classpath; the !! throws if the resource is absent.
     */
    private val books = File(javaClass.getResource("/openapi/books/books.yaml")!!.toURI())
    private val tests = ContractTestCommandProvider(InsightsReportOptionsWithConfig())

    /**
     * JUnit makes a fresh folder for each test, so a report read here was written by the same
     * test.
     */
    @TempDir
    lateinit var reports: File

    /**
     * The spec path is the positional argument and extra options come last, so test(books, base,
     * "--generative") runs [books.path, "--testBaseURL", base, "--report-dir", reports.path,
     * "--generative"].
     */
    private fun test(spec: File, base: String, vararg options: String): ExitCode =
        tests.run(listOf(spec.path, "--testBaseURL", base, "--report-dir", reports.path) + options)

    /**
     * Rereads the CTRF file on every call and returns the name of each entry in results.tests.
     */
    private fun testNames(): List<String> =
        ObjectMapper().readTree(File(reports, "test/ctrf/ctrf-report.json"))["results"]["tests"].map { it["name"].asText() }

    @Test
    fun `each example is a test that the mock counts, a 4xx without example is not tested, and the report names operations`() = withMock(books) { base ->
        assertEquals(ExitCode.SUCCESS, test(books, base))
        // The mock's verify handler maps each listed example id to the number of requests it
        // answered.
        val used = URI("$base/_ralraro/verify?exampleIds=get_book_found,get_book_missing").toURL().readText()
        assertEquals(mapOf("get_book_found" to 1, "get_book_missing" to 1), ObjectMapper().readValue(used, Map::class.java))
        // The second argument lists all names, so a failure shows which test mentions a 400.
        assertTrue(testNames().none { "-> 400" in it }, testNames().toString())
        val html = File(reports, "test/html/index.html").readText()
        // The HTML escapes > as &gt;, so the row is matched in escaped form; the internal class
        // name must not appear in the page.
        assertTrue("<td>GET /books/{isbn} -&gt; 404</td>" in html && "OpenAPICtrfOperation" !in html, html)
    }

    @Test
    fun `the test of an example fails when the service answers with another status`() {
        // Port 0 lets the OS pick a free port.
        val wrong = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the same 2xx body, so the example expecting 404 is the one that should
        // fail.
        wrong.createContext("/") { exchange ->
            val body = """{"isbn": "1", "title": "Dune"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") 201 else 200, body.size.toLong())
            // Closing the body stream ends the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        wrong.start()
        try {
            assertEquals(ExitCode.FAILURE, test(books, "http://127.0.0.1:${wrong.address.port}"))
            val failed = ObjectMapper().readTree(File(reports, "test/ctrf/ctrf-report.json"))["results"]["tests"].filter { it["status"].asText() == "failed" }
            // Takes the first word.json from each failure message: exactly one test failed and its
            // message names get_book_missing.json; a message without a match maps to null and
            // fails the equality.
            assertEquals(listOf("get_book_missing.json"), failed.map { Regex("\\w+\\.json").find(it["message"].asText())?.value })
        } finally {
            // Runs even when an assertion fails, so the port is released.
            wrong.stop(0)
        }
    }

    @Test
    fun `generative tests send requests that break the schema and expect a 4xx`() = withMock(books) { base ->
        assertEquals(ExitCode.SUCCESS, test(books, base, "--generative"))
        // Negative generative tests carry "-ve" in their name.
        val negative = testNames().filter { it.contains("-ve POST /books") }
        assertTrue(negative.any { "mandatory key \"title\" removed" in it } && negative.any { "year: number mutated to string" in it }, negative.toString())
    }

    @Test
    fun `a generative test counts under the 4xx status the service answered, not under the operation's 2xx`() = withMock(books) { base ->
        assertEquals(ExitCode.SUCCESS, test(books, base, "--generative", "--filter", "METHOD='POST'"))
        // The CTRF summary's extra data holds the per-operation execution details.
        val details = ObjectMapper().readTree(File(reports, "test/ctrf/ctrf-report.json"))["results"]["summary"]["extra"]["executionDetails"]
        // single() needs exactly one entry, which the POST filter gives; each response code maps
        // to its number of test ids.
        val counts = details.single()["operations"].associate { it["responseCode"].asInt() to it["testIds"].size() }
        // With five negative tests, for example, the expected map is {201: 1, 400: 5}: negatives
        // count under the 400 the mock returned.
        assertEquals(mapOf(201 to 1, 400 to testNames().count { "-ve" in it }), counts)
        // The row shows the operation, an empty cell and a count of 1.
        assertTrue("<td>POST /books -&gt; 201</td><td></td><td>1</td>" in File(reports, "test/html/index.html").readText())
    }

    @Test
    fun `a 202 whose monitor gives a matching final response passes`() {
        val jobs = File(javaClass.getResource("/openapi/jobs/jobs.yaml")!!.toURI())
        // The STATUS filter keeps only the 202 operation.
        withMock(jobs) { base -> assertEquals(ExitCode.SUCCESS, test(jobs, base, "--filter", "STATUS='202'")) }
    }

    @Test
    fun `an example's before fixture makes what its request looks up and its after fixture removes it`() {
        // pets is the service's store keyed by id text; seen records "METHOD path" in arrival
        // order.
        val pets = mutableMapOf<String, String>()
        val seen = mutableListOf<String>()
        val service = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        service.createContext("/pets") { exchange ->
            val id = exchange.requestURI.path.substringAfter("/pets/", "")
            seen += "${exchange.requestMethod} ${exchange.requestURI.path}"
            // POST gives the next id as size + 1, so the first pet is "1"; GET of an unknown id
            // gives 404 with no body; any other method deletes and answers 204.
            val (status, body) = when (exchange.requestMethod) {
                "POST" -> "${pets.size + 1}".let { pets[it] = "Rex"; 201 to """{"id": $it, "name": "Rex"}""" }
                "GET" -> pets[id]?.let { 200 to """{"id": $id, "name": "$it"}""" } ?: (404 to "")
                else -> 204 to "".also { pets.remove(id) }
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer that no body is sent, which a 204 needs.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        service.start()
        val base = "http://127.0.0.1:${service.address.port}"
        // Copied so that the pets_examples folder written next to it is the one the command reads.
        val spec = File(javaClass.getResource("/openapi/pets.yaml")!!.toURI()).copyTo(File(reports, "pets.yaml"))
        val example = File(reports, "pets_examples/get_rex.json").apply { parentFile.mkdirs() }
        // ${'$'} puts a literal $ into the raw string: $store(petId) keeps the id from the before
        // fixture's response, and $(petId) puts it into the path and body of the later requests.
        example.writeText("""{
            "before": [{"type": "http", "http-request": {"baseUrl": "$base", "method": "POST", "path": "/pets", "headers": {"Content-Type": "application/json"}, "body": {"name": "Rex"}},
                        "http-response": {"status": 201, "body": {"id": "${'$'}store(petId)", "name": "Rex"}}}],
            "http-request": {"method": "GET", "path": "/pets/${'$'}(petId)"},
            "http-response": {"status": 200, "headers": {"Content-Type": "application/json"}, "body": {"id": "${'$'}(petId)", "name": "Rex"}},
            "after": [{"type": "http", "http-request": {"baseUrl": "$base", "method": "DELETE", "path": "/pets/${'$'}(petId)"}, "http-response": {"status": 204}}]
        }""")
        try {
            // The GET filter limits the run to this example's operation.
            assertEquals(ExitCode.SUCCESS, test(spec, base, "--filter", "METHOD='GET'"))
            // The before POST came first and the after DELETE last, both against the stored id 1.
            assertEquals(listOf("POST /pets", "GET /pets/1", "DELETE /pets/1"), seen)
            // The validate command accepts an example with fixtures and templates.
            assertEquals(0, CommandLine(SwaggerValidateOpenApiCommand()).execute("--spec-file", spec.path))

            // A before fixture whose response is not the one expected fails the test, and its request is not sent.
            example.writeText(example.readText().replace("\"status\": 201", "\"status\": 200"))
            // The after fixture emptied pets, so the next POST again creates id 1.
            seen.clear()
            assertEquals(ExitCode.FAILURE, test(spec, base, "--filter", "METHOD='GET'"))
            // Only the before fixture's POST arrived: neither the GET nor the after DELETE was
            // sent.
            assertEquals(listOf("POST /pets"), seen)
        } finally {
            service.stop(0)
        }
    }
}
