/*
 * Builds the GraphQL and Redis plug-ins directly, typed as MockRunnerConfig or
 * ContractTestCommandSpec, and checks four things: their command names, which specification paths
 * each accepts, how they reorder arguments, and which mock runner they create. Specifications are
 * resource files wrapped in ContractPathData.
 */
package io.ralraro.enterprise.runtime

import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.graphql.compat.command.ContractTestCommandRunner
import io.ralraro.graphql.compat.command.InsightsReportRunner
import io.ralraro.redis.stub.RedisMockProvider
import io.ralraro.redis.virtualize.RedisVirtualizeCommand
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/**
 * How `test`, `mock` and `run-suite` pick the protocol plug-ins for the given specifications:
 * each plug-in takes the specifications of its own protocol, by extension or by content.
 */
class PluginSelectionTest {
    private val resources = File("src/test/resources/enterprise")
    /**
     * ContractPathData gets the base directory "." and the file path under
     * src/test/resources/enterprise.
     */
    private fun spec(name: String) = ContractPathData(".", File(resources, name).path)

    private val graphqlMock: MockRunnerConfig = InsightsReportRunner(InsightsReportOptionsWithConfig())
    private val redisMock: MockRunnerConfig = RedisMockProvider()
    private val graphqlTests: ContractTestCommandSpec = ContractTestCommandRunner(InsightsReportOptionsWithConfig())

    @Test
    fun `each plug-in accepts only the specifications of its protocol and is named after it`() {
        assertEquals(listOf("graphql", "redis", "graphql"), listOf(graphqlMock.commandName, redisMock.commandName, graphqlTests.commandName))

        assertTrue(graphqlMock.areValidContractPaths(listOf(spec("schema.graphql")), true))
        // The test plug-in accepts this mixed list because it includes the GraphQL file, while the
        // mock plug-in refuses a list holding only the OpenAPI file.
        assertTrue(graphqlTests.acceptsSpecifications(listOf(spec("products.yaml"), spec("schema.graphql")), true))
        assertFalse(graphqlMock.areValidContractPaths(listOf(spec("products.yaml")), true))
        // An empty list is refused.
        assertFalse(graphqlMock.areValidContractPaths(emptyList(), false))

        // Both a directory and a JSON file inside it count as Redis specifications.
        assertTrue(redisMock.areValidContractPaths(listOf(spec("redis")), true))
        assertTrue(redisMock.areValidContractPaths(listOf(spec("redis/get-user.json")), true))
        assertFalse(redisMock.areValidContractPaths(listOf(spec("schema.graphql"), spec("products.yaml")), true))
    }

    @Test
    fun `a plug-in gets its own specifications first, then the other arguments, and builds its mock runner`() {
        val graphql = File(resources, "schema.graphql").path
        val openapi = File(resources, "products.yaml").path
        // The OpenAPI path is dropped, and the GraphQL path is placed ahead of the other
        // arguments.
        assertEquals(listOf(graphql, "--port=9000"), graphqlMock.mergeArguments(listOf(openapi, graphql), listOf("--port=9000")))
        assertEquals(listOf(graphql), graphqlTests.withDefaultArguments(listOf(graphql, openapi), emptyList()))
        // Passing null and a no-op shutdown registrar still yields a RedisVirtualizeCommand.
        assertTrue(redisMock.createMockRunner(null, NoOpShutdownRegistrar) is RedisVirtualizeCommand)
    }
}
