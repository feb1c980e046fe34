package io.ralraro.graphql.compat.command

import io.ralraro.graphql.report.GraphQLContractTestRunner
import io.ralraro.graphql.test.GraphQLContractTestReportGenerator
import io.ralraro.test.RalraroContractTestRunner
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.TestInstance

/**
 * The GraphQL contract tests of `ralraro test`, run by JUnit: the tests come from the settings in
 * GraphQLContractTestRunner.settingsHolder, and the report is written after them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GraphQLContractTest : RalraroContractTestRunner {
    private val runner: GraphQLContractTestRunner by lazy { GraphQLContractTestRunner() }

    @TestFactory
    override fun testStream(): Stream<DynamicTest> = runner.contractTests()

    @AfterAll
    override fun generateReports() {
        GraphQLContractTestReportGenerator.generateReport(runner)
    }
}
