/*
 * Runs an Arazzo workflow mock from a spec file and an optional input file, keeping the running
 * mock in an atomic reference. start initializes the lifecycle, loads the spec, and swaps in a new
 * runner after closing any previous one, so calling start again restarts the mock. isReady reports
 * false until a runner exists, and close shuts the current runner but leaves it in the reference.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.handler.ArazzoMockRunner
import io.ralraro.arazzo.internal.handler.LoadedArazzoMockSpec
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.license.core.Executor
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class WorkflowMock(
    private val specFile: File,
    private val inputFile: File?,
    private val listeners: List<WorkFlowMockHook>,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar
) : Closeable {
    private val activeMock = AtomicReference<ArazzoMockRunner?>(null)

    fun start() {
        RalraroLifecycle.initialize(Executor.PROGRAMMATIC)
        val spec = LoadedArazzoMockSpec.load(specFile, inputFile)

        // getAndUpdate may reapply its function when threads contend, so createAndStart can run
        // more than once.
        activeMock.getAndUpdate { current -> createAndStart(spec, current) }
    }

    fun isReady(): Boolean {
        val current = activeMock.get()
        return current?.isReady() ?: false
    }

    private fun createAndStart(
        spec: LoadedArazzoMockSpec,
        current: ArazzoMockRunner?
    ): ArazzoMockRunner {
        current?.close()
        val runnable = ArazzoMockRunner(
            listOf(spec),
            listeners,
            shutdownRegistrar
        )
        runnable.startMocks()
        return runnable
    }

    override fun close() {
        activeMock.get()?.close()
    }
}
