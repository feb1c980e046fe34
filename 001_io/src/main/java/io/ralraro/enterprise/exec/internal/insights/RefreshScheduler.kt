package io.ralraro.enterprise.exec.internal.insights

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class RefreshScheduler(private val refresher: RepoConfigRefresher) {
    private val executor = Executors.newSingleThreadScheduledExecutor()

    public fun start() {
        // The first run comes five minutes after start. With a fixed delay on one thread, runs
        // never overlap.
        executor.scheduleWithFixedDelay(::runRefresh, 5, 5, TimeUnit.MINUTES)
    }

    public fun stop() {
        // This interrupts a refresh that is in progress.
        executor.shutdownNow()
    }

    /**
     * A run that throws is skipped, so the executor keeps scheduling later runs.
     */
    private fun runRefresh() {
        try {
            refresher.refreshCachedBranches()
            refresher.refreshAllRepositories()
        } catch (e: Exception) {
            // A failed run is skipped; the next scheduled run tries again.
        }
    }
}
