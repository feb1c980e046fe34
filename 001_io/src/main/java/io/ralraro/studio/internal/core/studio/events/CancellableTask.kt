/*
 * Lets a cancel request arrive before or after a coroutine Job is attached; the atomic flag and
 * the atomic job slot are each checked by whichever call comes second, so the job gets cancelled
 * either way.
 */
package io.ralraro.studio.internal.core.studio.events

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

class CancellableTask(
    private val cancellable: Boolean
) {
    private val boundJob = AtomicReference<Job?>(null)
    private val cancelRequested = AtomicBoolean(false)

    fun bindJob(job: Job) {
        // Only one job can ever be bound, and a second call throws IllegalStateException.
        if (!boundJob.compareAndSet(null, job)) {
            error("Job already bound")
        }

        // A cancel requested before the job was bound takes effect now
        if (cancelRequested.get()) {
            job.cancel()
        }
    }

    fun isCancelRequested(): Boolean {
        return cancelRequested.get()
    }

    fun cancel() {
        // Non-cancellable tasks throw instead of recording the request, so the flag stays false.
        if (!cancellable) {
            error("Task cannot be cancelled after execution starts")
        }

        cancelRequested.set(true)

        // With no job bound yet, this does nothing, and bindJob applies the cancel later.
        boundJob.get()?.cancel()
    }
}
