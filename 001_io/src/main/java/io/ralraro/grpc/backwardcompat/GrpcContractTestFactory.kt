/*
 * Exposes the inherited contract tests to JUnit as a @TestFactory, delegating both the test stream
 * and report generation unchanged to RalraroGrpcContractTest.
 */
package io.ralraro.grpc.backwardcompat

import io.ralraro.grpc.junit.RalraroGrpcContractTest
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class GrpcContractTestFactory : RalraroGrpcContractTest {
    @TestFactory
    override fun testStream(): Stream<DynamicTest> {
        return super.testStream()
    }

    override fun generateReports() {
        super.generateReports()
    }
}
