/*
 * Lets a JUnit 5 test class run GraphQL contract tests by implementing this interface. Before all
 * tests, the companion prints a deprecation warning and initializes the lifecycle
 * programmatically. The test factory then builds a runner, keeps it in the shared instance and
 * streams its dynamic tests. After all tests, the report is generated from that same instance.
 */
package io.ralraro.graphql.test

import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.enterprise.runtime.DeprecationWarning
import io.ralraro.graphql.report.GraphQLContractTestRunner
import io.ralraro.license.core.Executor
import io.ralraro.test.RalraroContractTestRunner
import java.util.stream.Stream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import kotlin.jvm.JvmStatic

interface RalraroGraphQLContractTest : RalraroContractTestRunner {
    companion object {
        /**
         * Only testStream assigns this, so reading it through tearDown or generateReports before
         * the factory has run throws for an uninitialized lateinit.
         */
        lateinit var instance: GraphQLContractTestRunner
            private set

        @JvmStatic
        @BeforeAll
        fun printDeprecation() {
            DeprecationWarning.warn(RalraroGraphQLContractTest::class.java)
        }

        @JvmStatic
        @BeforeAll
        fun setup() {
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
        }

        @JvmStatic
        @AfterAll
        fun tearDown() {
            GraphQLContractTestReportGenerator.generateReport(instance)
        }
    }

    @TestFactory
    override fun testStream(): Stream<DynamicTest> {
        instance = GraphQLContractTestRunner()
        return instance.contractTests()
    }

    override fun generateReports() {
        GraphQLContractTestReportGenerator.generateReport(instance)
    }
}
