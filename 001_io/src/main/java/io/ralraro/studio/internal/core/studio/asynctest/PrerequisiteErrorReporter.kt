/*
 * Collects failures from a JUnit test run plus an optional governance failure, and condenses them
 * into one prerequisite error event. As a TestExecutionListener it queues the throwable of each
 * failed test (containers are ignored), while recordGovernanceFailure keeps a governance Failure
 * result. After the run, toPrerequisiteErrorEvent turns both sources into trimmed messages, drops
 * blank ones, merges duplicates with repeat counts and picks a title from which sources
 * contributed. Both fields are concurrent containers, so listener callbacks and the later read
 * share no lock.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.PrerequisiteErrorEvent
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

class PrerequisiteErrorReporter : TestExecutionListener {
    private val throwables = ConcurrentLinkedQueue<Throwable>()
    /**
     * Holds only the latest governance failure, because each recorded Failure overwrites the
     * previous one.
     */
    private val governanceFailure = AtomicReference<Result.Failure?>(null)

    override fun executionFinished(
        testIdentifier: TestIdentifier,
        testExecutionResult: TestExecutionResult
    ) {
        if (
            testIdentifier.isTest &&
            testExecutionResult.status ==
            TestExecutionResult.Status.FAILED
        ) {
            // The throwable is optional, and a failed test that has none adds nothing here.
            testExecutionResult.throwable.ifPresent { throwables.add(it) }
        }
    }


    /**
     * A result that is not a Failure leaves any earlier recorded failure in place.
     */
    fun recordGovernanceFailure(result: Result) = when (result) {
        is Result.Failure -> governanceFailure.set(result)
        else -> {}
    }

    fun toPrerequisiteErrorEvent(exitCode: Int): PrerequisiteErrorEvent? {
        // Recorded test failures only count when the exit code is 0; a governance failure always counts.
        val hasErrors = exitCode == 0 && throwables.isNotEmpty()
        val hasGovernanceFailure = governanceFailure.get() != null
        // For example, with exit code 1, queued test failures and no governance failure, this
        // returns null.
        if (!hasErrors && !hasGovernanceFailure) return null

        val messages = (if (hasErrors) throwables.asSequence().map(::describeThrowable) else emptySequence())
            .plus(
                if (hasGovernanceFailure) {
                    sequenceOf(governanceFailure.get())
                        .filterNotNull()
                        .map(::describeFailure)
                } else {
                    emptySequence()
                }
            )
            .map(::normalizeMessage)
            .filter(::isNonBlank)
            .toList()

        // Every message can come out blank after trimming, so this can still return null.
        if (messages.isEmpty()) return null

        return PrerequisiteErrorEvent(
            title = when {
                hasErrors && hasGovernanceFailure -> {
                    "Tests could not run due to specification/example errors and governance criteria were not satisfied"
                }
                hasErrors -> {
                    "Tests could not run due to errors in specification or example(s)"
                }
                else -> "Failed to satisfy the governance criteria"
            },
            summary = summarizeErrors(messages)
        )
    }

    /**
     * The linked map keeps first-seen order, so ["A", "B", "A"] becomes "A\n(repeated 2
     * times)\n\nB".
     */
    private fun summarizeErrors(messages: List<String>): String =
        messages
            .fold(linkedMapOf<String, Int>()) { counts, message ->
                counts.apply {
                    this[message] = (this[message] ?: 0) + 1
                }
            }
            .entries
            .joinToString(separator = "\n\n") { (message, count) ->
                appendRepeatCount(
                    message = message,
                    count = count
                )
            }

    private fun appendRepeatCount(
        message: String,
        count: Int
    ): String = if (count > 1) {
        "$message\n(repeated $count times)"
    } else {
        message
    }

    /**
     * A ContractException gives its own report, and a null message falls back to a fixed text.
     */
    private fun describeThrowable(throwable: Throwable): String = when (throwable) {
        is ContractException -> throwable.report()
        else -> throwable.message ?: "Unknown Error Occurred"
    }
    private fun describeFailure(failure: Result.Failure): String = failure.reportString().trim()

    /**
     * trimIndent strips the common indentation and blank first and last lines, then trailing
     * whitespace goes too.
     */
    private fun normalizeMessage(message: String): String = message.trimIndent().trimEnd()

    private fun isNonBlank(message: String): Boolean = message.isNotBlank()
}
