/*
 * Parses options into MockCommand and ContractTestCommand with picocli without executing them. It
 * checks that mock's plug-in choice reads the config named by --config, where an OpenAPI spec in a
 * subdirectory selects only StubRunnerProvider. It also checks that the runner test builds for a
 * GraphQL schema gets the repo name and build id given as options.
 */
package io.ralraro.enterprise.exec

import io.ralraro.enterprise.exec.internal.contracttest.ContractTestCommand
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.graphql.report.GraphQLContractTestRunner
import io.ralraro.openapi.commands.StubRunnerProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File

/** The options picocli sets on `mock` and `test` (after it makes the command) are the ones their plug-ins and runners use. */
class CommandOptionsTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `mock reads the config given by --config, and test's runners get the reporting options given`() {
        File(javaClass.getResource("/openapi/pets.yaml")!!.toURI()).copyTo(File(dir, "other/pets.yaml"))
        // The config's directory is ".", and pets.yaml sits next to the config in other/, so the
        // spec resolves only if the relative directory is taken from the config's own location.
        val config = File(dir, "other/ralraro.yaml").apply { writeText("version: 2\ncontracts:\n  - filesystem:\n      directory: .\n    consumes: [pets.yaml]\n") }
        val mock = MockCommand()
        CommandLine(mock).parseArgs("--config", config.path)
        assertEquals(listOf(StubRunnerProvider::class.java), mock.selectPlugins().map { it.javaClass })

        val test = ContractTestCommand()
        CommandLine(test).parseArgs("--repo-name", "books", "--build-id", "7")
        // The options are read from GraphQLContractTestRunner's settings holder after runner() is
        // called on the single runner selected for the schema path.
        test.selectRunners(listOf(File("src/test/resources/graphql/products.graphqls").path)).single().runner()
        val options = GraphQLContractTestRunner.settingsHolder.get().insightsReportOptions
        assertEquals(listOf("books", "7"), listOf(options.repoName, options.buildId))
    }
}
