package io.ralraro.graphql

import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.graphql.compat.example.GraphQLExampleMismatchException
import io.ralraro.graphql.compat.example.validation.GraphQLExampleValidator
import io.ralraro.graphql.examples.GraphQLExample
import io.ralraro.graphql.field.generateContractTests
import io.ralraro.graphql.files.compat.BackwardCompatibility
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GraphQLRulesTest {
    private val feature = specFeature()

    private fun requestResult(query: String): Result {
        val body = JSONObjectValue(mapOf("query" to StringValue(query)))
        val results = feature.scenarios.map { it.httpRequestPattern.body.matches(body, it.resolver) }
        return results.firstOrNull { it.isSuccess() } ?: Result.fromResults(results)
    }

    @Test
    fun `queries are matched by operation, field, arguments and selection`() {
        assertTrue(requestResult("query { findAvailableProducts(type: book) { id } }").isSuccess(), "a nullable argument may be left out")
        assertFalse(requestResult("query { findAvailableProducts(pageSize: 3) { id } }").isSuccess(), "a required argument is missing")
        assertTrue(requestResult("mutation { createProduct(newProduct: { name: \"x\", type: book }) { id } }").isSuccess(), "a nullable input field may be left out")
        assertFalse(requestResult("query { findAvailableProducts(type: toy) { id } }").isSuccess(), "not a value of the enum")
        assertFalse(requestResult("query { product(id: \"1\") { id colour } }").isSuccess(), "an undeclared field")
        assertFalse(requestResult("query { product(id: \"1\") }").isSuccess(), "an object without a selection")
        assertFalse(requestResult("query { createProduct(newProduct: { name: \"x\", type: book }) { id } }").isSuccess(), "a mutation sent as a query")
    }

    @Test
    fun `contract tests send the example's arguments and fail on a wrong answer`() {
        val port = freePort()
        val queries = CopyOnWriteArrayList<String>()
        val server = fixedAnswerServer(port) { query ->
            queries.add(query)
            when {
                "findAvailableProducts" in query -> """{"findAvailableProducts": [{"id": "1", "name": 42, "type": "book", "inventory": null}]}"""
                "createProduct" in query -> """{"createProduct": {"id": "1", "name": "x", "type": "book", "inventory": 1}}"""
                else -> """{"product": null}"""
            }
        }
        try {
            val outcomes = generateContractTests(feature).map { it.testDescription() to it.runTest("http://$loopback:$port", 10_000).component1() }.toList()
            val failed = outcomes.filterNot { it.second.isSuccess() }
            assertEquals(1, failed.size)
            assertTrue(failed.single().first.contains("find_gadgets"))
            assertTrue(failed.single().second.reportString().contains("name"), failed.single().second.reportString())
            assertTrue(queries.any { it.contains("findAvailableProducts(type: gadget, pageSize: 10)") }, queries.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a contract test accepts a server error whose path runs through a list item`() {
        val port = freePort()
        val server = fixedAnswerServer(port) {
            """{"findAvailableProducts": [{"id": "10", "name": "Phone", "inventory": 5}, {"id": "20", "name": "Laptop", "inventory": 2}]},""" +
                """ "errors": [{"message": "stock is an estimate", "path": ["findAvailableProducts", 1, "inventory"]}]"""
        }
        try {
            val result = generateContractTests(feature).single { it.testDescription().contains("find_gadgets") }.runTest("http://$loopback:$port", 10_000).component1()
            assertTrue(result.isSuccess(), result.reportString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `the mock answers several fields of one query under their aliases`() {
        val port = freePort()
        val mock = startMock(port)
        try {
            val response = postQuery(port, """{"query":"query { a: product(id: \"1\") { id } b: findAvailableProducts(type: gadget, pageSize: 10) { name } }"}""")
            assertEquals(200, response.statusCode(), response.body())
            assertTrue(response.body().contains("\"a\"") && response.body().contains("\"b\"") && response.body().contains("Laptop"), response.body())
        } finally {
            mock.stop()
        }
    }

    @Test
    fun `additions are backward compatible, removals and new required arguments are not`(@TempDir dir: File) {
        val sdl = resource("products.graphqls").readText()
        fun changed(text: String) = specFeature(File(dir, "${text.hashCode()}.graphqls").apply { writeText(text) }.path)

        val added = changed(sdl.replace("  inventory: Int\n}", "  inventory: Int\n  price: Float\n}").replace("product(id: ID!)", "product(id: ID!, currency: String)"))
        assertTrue(BackwardCompatibility.check(feature, added).success())

        val requiredArgument = changed(sdl.replace("product(id: ID!)", "product(id: ID!, currency: String!)"))
        assertFalse(BackwardCompatibility.check(feature, requiredArgument).success())

        val removedOperation = changed(sdl.replace("  product(id: ID!): Product\n", ""))
        assertTrue(BackwardCompatibility.check(feature, removedOperation).distinctReport().contains("query.product"))
    }

    @Test
    fun `examples are checked against the operation they name`(@TempDir dir: File) {
        fun example(text: String) = File(dir, "e${text.hashCode()}.yaml").apply { writeText(text) }

        val unknown = example("request:\n  query: \"query { orders { id } }\"\nresponse: []\n")
        val error = assertThrows<Exception> { GraphQLExampleValidator.validate(GraphQLExample.parseExample(unknown), unknown, listOf(feature)) }
        assertInstanceOf(GraphQLExampleMismatchException::class.java, error.cause)

        val missingField = example("request:\n  query: \"query { product(id: \\\"1\\\") { id name } }\"\nresponse: { id: \"1\" }\n")
        assertThrows<ContractException> { GraphQLExampleValidator.validate(GraphQLExample.parseExample(missingField), missingField, listOf(feature)) }

        val noQuery = example("request: {}\nresponse: {}\n")
        assertFalse(GraphQLExample.isExampleFile(noQuery))
        assertThrows<ContractException> { GraphQLExample.parseExample(noQuery) }
    }
}
