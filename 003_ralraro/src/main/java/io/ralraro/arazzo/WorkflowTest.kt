package io.ralraro.arazzo

import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.test.RalraroContractTestRunner
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

open class WorkflowTest : ArazzoContractTests(), RalraroContractTestRunner {

    /**
     * JUnit runs each DynamicTest in the returned stream as its own test; the class stays open so
     * it can be subclassed.
     */
    @TestFactory
    fun test(): Stream<DynamicTest> {
        return arazzoContractTests()
    }

    override fun testStream(): Stream<DynamicTest> = arazzoContractTests()

    override fun generateReports() = report()
}
