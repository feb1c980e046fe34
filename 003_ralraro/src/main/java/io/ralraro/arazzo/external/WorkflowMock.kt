/*
 * Controls a WorkflowMockServer held in an AtomicReference. start looks up the inputs file through
 * getInputsFileOrThrow, closes any server already held, and creates and starts a new one. isReady
 * passes through the held server's isStartPending flag, and close closes whichever server is
 * currently held.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.mock.WorkflowMockServer
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class WorkflowMock(private val specFile: File, private val inputFile: File?, private val listeners: List<WorkFlowMockHook>) : Closeable {
    private val engine: AtomicReference<WorkflowMockServer?> = AtomicReference(null)

    fun start() {
        val inputFile = getInputsFileOrThrow(specFile, inputFile)
        // The old server is closed before the new one is built, so two servers from this instance
        // never run side by side.
        engine.getAndUpdate { existing -> createEngine(inputFile, existing) }
    }

    fun isReady(): Boolean {
        // Returns false when start has never run, because the reference is still null.
        return engine.get()?.isStartPending() ?: false
    }

    override fun close() {
        engine.get()?.close()
    }

    private fun createEngine(inputFile: File, existing: WorkflowMockServer?): WorkflowMockServer {
        existing?.close()
        val updatedEngine = WorkflowMockServer(specFile, inputFile, listeners)
        updatedEngine.startMocks()
        return updatedEngine
    }
}
