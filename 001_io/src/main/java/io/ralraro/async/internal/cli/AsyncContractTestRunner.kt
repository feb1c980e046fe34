/*
 * Puts the inherited async contract test stream under JUnit's @TestFactory, so each element runs
 * as a dynamic test.
 */
package io.ralraro.async.internal.cli

import io.ralraro.async.test.RalraroAsyncContractTest
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.util.stream.Stream

internal class AsyncContractTestRunner : RalraroAsyncContractTest {
    @TestFactory
    override fun testStream(): Stream<DynamicTest> = super.testStream()
}
