/*
 * A JUnit 5 mix-in for gRPC contract tests. Every implementing class shares one internal runner
 * held in the companion. Before all tests it warns about deprecation and starts the lifecycle, the
 * test factory hands back that runner's dynamic tests, and after all tests the coverage report is
 * generated from the runner's collected state.
 */
package io.ralraro.grpc.junit

import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.enterprise.runtime.DeprecationWarning
import io.ralraro.license.core.Executor
import io.ralraro.test.RalraroContractTestRunner
import java.util.stream.Stream
import kotlin.jvm.JvmStatic
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

interface RalraroGrpcContractTest : RalraroContractTestRunner {
    companion object {
        val instance = RalraroGrpcContractTestInternal()

        @JvmStatic
        @BeforeAll
        fun printDeprecation() {
            DeprecationWarning.warn(RalraroGrpcContractTest::class.java)
        }

        @BeforeAll
        @JvmStatic
        fun setup() {
            RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
        }

        @AfterAll
        @JvmStatic
        fun tearDown() {
            GrpcContractTestReportGenerator.generateReport(instance)
        }
    }

    @TestFactory
    override fun testStream(): Stream<DynamicTest> {
        return instance.grpcContractTests()
    }

    /**
     * This runs the same report generation as tearDown, against the same shared instance.
     */
    override fun generateReports() {
        GrpcContractTestReportGenerator.generateReport(instance)
    }
}
