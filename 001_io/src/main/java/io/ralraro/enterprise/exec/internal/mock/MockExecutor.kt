/*
 * Defines the executor that MockCommand hands each mock task to. submit is called per plugin, then
 * finish and report; finish and awaitStubStart do nothing by default.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable

interface MockExecutor: AutoCloseable {
    fun submit(task: Callable<Int>, name: String, runner: RalraroMockRunner)
    fun finish(error: Throwable? = null) {}
    fun awaitStubStart(timeoutInMillis: Long, failOnTimeout: Boolean = true) {}
    fun report(exitOnFailure: Boolean = true): ExitCode

    override fun close()
}
