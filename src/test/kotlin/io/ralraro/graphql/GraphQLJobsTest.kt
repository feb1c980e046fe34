package io.ralraro.graphql

import application.validate.ValidateCommandOptions
import com.sun.net.httpserver.HttpServer
import io.ralraro.core.Feature
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import io.ralraro.graphql.compat.command.CompareCommand
import io.ralraro.graphql.compat.command.ValidateCommandRunner
import io.ralraro.graphql.field.GraphQLSpecification
import io.ralraro.graphql.field.generateContractTests
import io.ralraro.graphql.files.compat.BackwardCompatibility
import io.ralraro.graphql.files.examples.SpecParser
import io.ralraro.graphql.report.GraphQLContractTestRunner
import io.ralraro.graphql.report.GraphQLTestSettings
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.license.core.LicenseException
import io.ralraro.reporter.commands.InsightsReportOptions
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

internal val loopback: String = InetAddress.getLoopbackAddress().hostAddress

internal fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

internal fun resource(path: String): File = File(GraphQLJobsTest::class.java.getResource("/graphql/$path")!!.toURI())

internal fun specFeature(path: String = resource("products.graphqls").path): Feature =
    GraphQLSpecification.parseFile(path).toFeature()

/** The mock of the test SDL with its examples, on loopback: the steps createGraphQLStub runs after its licence check. */
internal fun startMock(port: Int): GraphQLStub {
    val feature = specFeature()
    val examples = SpecParser(resource("products_examples").path, listOf(feature)).parse().map { it.toScenarioStub() }
    return GraphQLStub.createArazzoGraphQLStub(
        listOf(feature to examples), mapOf(feature.path to "http://$loopback:$port"), emptyList(), InsightsReportOptions()
    )
}

internal fun postQuery(port: Int, body: String): HttpResponse<String> =
    HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://$loopback:$port/graphql"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    )

/** One test per GraphQL job (Q1-Q7), each run as far as the licence check lets it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GraphQLJobsTest {
    private val port = freePort()
    private lateinit var mock: GraphQLStub

    @BeforeAll
    fun start() {
        mock = startMock(port)
    }

    @AfterAll
    fun stop() {
        mock.stop()
    }

    @Test
    fun `Q2 Q7 the mock answers from its example, generates other answers, rejects an invalid query and serves GraphiQL`() {
        val fromExample = postQuery(port, """{"query":"query { findAvailableProducts(type: gadget, pageSize: 10) { id name } }"}""")
        assertEquals(200, fromExample.statusCode())
        assertTrue(fromExample.body().contains("\"Laptop\"") && !fromExample.body().contains("inventory"), fromExample.body())

        val generated = postQuery(port, """{"query":"query { product(id: \"7\") { id type } }"}""")
        assertEquals(200, generated.statusCode())
        assertTrue(Regex("\"type\" : \"(gadget|book|food)\"").containsMatchIn(generated.body()), generated.body())

        val invalid = postQuery(port, """{"query":"query { product(id: \"7\") { id colour } }"}""")
        assertEquals(400, invalid.statusCode())
        assertTrue(invalid.body().contains("colour"), invalid.body())

        val graphiql = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://$loopback:$port/_ralraro/graphiql")).GET().build(),
            HttpResponse.BodyHandlers.ofString()
        )
        assertEquals(200, graphiql.statusCode())
        assertTrue(graphiql.body().contains("$loopback:$port/graphql"))
    }

    @Test
    fun `Q2 the mock inlines variables, keeping an enum bare and quoting a custom scalar's string`(@TempDir dir: File) {
        val enumVariable = postQuery(port, """{"query":"query(${'$'}t: ProductType!) { findAvailableProducts(type: ${'$'}t, pageSize: 10) { id name } }","variables":{"t":"gadget"}}""")
        assertTrue(enumVariable.body().contains("\"Laptop\""), enumVariable.body())

        val sdl = File(dir, "events.graphqls").apply {
            writeText("schema { query: Query }\nscalar DateTime\ntype Event { id: ID! }\ntype Query { eventsAfter(after: DateTime!): [Event!]! }\n")
        }
        val feature = specFeature(sdl.path)
        val eventsPort = freePort()
        val events = GraphQLStub.createArazzoGraphQLStub(
            listOf(feature to emptyList()), mapOf(feature.path to "http://$loopback:$eventsPort"), emptyList(), InsightsReportOptions()
        )
        try {
            val response = postQuery(eventsPort, """{"query":"query(${'$'}a: DateTime!) { eventsAfter(after: ${'$'}a) { id } }","variables":{"a":"2024-01-01T00:00:00Z"}}""")
            assertEquals(200, response.statusCode(), response.body())
            assertTrue(response.body().contains("\"eventsAfter\""), response.body())
        } finally {
            events.stop()
        }
    }

    @Test
    fun `Q1 contract tests pass against the mock`() {
        val outcomes = generateContractTests(specFeature()).map { it.runTest("http://$loopback:$port", 10_000) }.toList()
        assertEquals(3, outcomes.size)
        outcomes.forEach { assertTrue(it.component1().isSuccess(), it.component1().reportString()) }
    }

    @Test
    fun `Q3 validate passes the examples and fails a bad one`(@TempDir dir: File) {
        val options = ValidateCommandOptions().apply { file = resource("products.graphqls") }
        assertEquals(ExitCode.SUCCESS, ValidateCommandRunner().validate(options, Strictness.entries.first()))

        resource("products.graphqls").copyTo(File(dir, "products.graphqls"))
        resource("bad_examples").copyRecursively(File(dir, "products_examples"))
        val badOptions = ValidateCommandOptions().apply { file = File(dir, "products.graphqls") }
        assertEquals(ExitCode.FAILURE, ValidateCommandRunner().validate(badOptions, Strictness.entries.first()))
    }

    @Test
    fun `Q4 Q5 a removed field is not backward compatible`(@TempDir dir: File) {
        val newer = File(dir, "products.graphqls").apply {
            writeText(resource("products.graphqls").readText().replace("  name: String!\n  type: ProductType!\n  inventory: Int\n}", "  type: ProductType!\n  inventory: Int\n}"))
        }
        val results = BackwardCompatibility.check(specFeature(), specFeature(newer.path))
        assertFalse(results.success())
        assertTrue(results.distinctReport().contains("\"name\""), results.distinctReport())

        assertEquals(1, CommandLine(CompareCommand()).execute(resource("products.graphqls").path, newer.path))
        assertEquals(0, CommandLine(CompareCommand()).execute(resource("products.graphqls").path, resource("products.graphqls").path))
    }

    @Test
    fun `Q6 the JUnit runner makes a test per operation and example, each behind the licence check`() {
        GraphQLContractTestRunner.settingsHolder.set(
            GraphQLTestSettings(port = port, host = loopback, contractPaths = listOf(resource("products.graphqls").path))
        )
        val tests = GraphQLContractTestRunner().contractTests().toList()
        assertEquals(3, tests.size)
        assertThrows<LicenseException> { tests.first().executable.execute() }
    }
}

/** A GraphQL server on loopback that answers every query with the given data. */
internal fun fixedAnswerServer(port: Int, data: (String) -> String): HttpServer =
    HttpServer.create(InetSocketAddress(loopback, port), 0).apply {
        createContext("/graphql") { exchange ->
            val query = exchange.requestBody.readAllBytes().decodeToString()
            val body = """{"data": ${data(query)}}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
