/*
 * Owns at most one LoopTestRunner at a time. Calling start again replaces the current runner, and
 * close shuts the current one down.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.handler.LoopTestRunner
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class WorkflowMock(
    private val specFile: File,
    private val inputFile: File?,
    private val listeners: List<WorkFlowMockHook>,
): Closeable {
    private val runner: AtomicReference<LoopTestRunner?> = AtomicReference(null)

    fun start() {
        // The inputs file is resolved before the old runner is touched, so if this throws, any
        // earlier runner keeps running.
        val inputsFile = getInputsFileOrThrow(specFile, inputFile)
        // getAndSet empties the slot before closing, so a repeated start never leaks the previous
        // runner.
        runner.getAndSet(null)?.close()
        runner.set(LoopTestRunner(specFile, inputsFile, listeners).apply { start() })
    }

    /**
     * Returns false until start has stored a runner.
     */
    fun isReady(): Boolean = runner.get()?.isReady() ?: false

    override fun close() {
        runner.get()?.close()
    }
}
