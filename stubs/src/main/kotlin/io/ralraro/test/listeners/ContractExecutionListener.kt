// Stand-in for the missing shared library: io.ralraro.test.listeners.ContractExecutionListener (written from its callers).
package io.ralraro.test.listeners

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.launcher.TestPlan
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess as exitJvm

/**
 * Counts the tests a JUnit launcher runs and prints a summary at the end of the plan. It is
 * registered with every launcher through META-INF/services; the counts are shared, so
 * [exitCode] tells the result of the last run: 0 when tests ran and none failed, 1 otherwise.
 */
class ContractExecutionListener : TestExecutionListener {
    override fun testPlanExecutionStarted(testPlan: TestPlan) {
        success.set(0)
        failure.set(0)
        aborted.set(0)
    }

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (!testIdentifier.isTest) {
            // A container that fails (e.g. its test factory throws) counts as a failure.
            if (testExecutionResult.status == TestExecutionResult.Status.FAILED) {
                failure.incrementAndGet()
                testExecutionResult.throwable.ifPresent { println("${testIdentifier.displayName} failed: ${it.message ?: it.javaClass.name}") }
            }
            return
        }
        when (testExecutionResult.status) {
            TestExecutionResult.Status.SUCCESSFUL -> success.incrementAndGet()
            TestExecutionResult.Status.ABORTED -> aborted.incrementAndGet()
            else -> {
                failure.incrementAndGet()
                println("${testIdentifier.displayName} has FAILED")
                testExecutionResult.throwable.ifPresent { println(it.message ?: it.javaClass.name) }
                println()
            }
        }
    }

    override fun testPlanExecutionFinished(testPlan: TestPlan) {
        println("Tests run: ${success.get() + failure.get() + aborted.get()}, Successes: ${success.get()}, Failures: ${failure.get()}, Errors: ${aborted.get()}")
    }

    companion object {
        private val success = AtomicInteger(0)
        private val failure = AtomicInteger(0)
        private val aborted = AtomicInteger(0)

        fun exitCode(): Int = if (failure.get() > 0 || success.get() == 0 && aborted.get() == 0) 1 else 0

        fun exitProcess(): Nothing = exitJvm(exitCode())
    }
}
