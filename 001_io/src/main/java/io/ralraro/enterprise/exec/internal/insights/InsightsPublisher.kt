/*
 * Holds Insights report submissions in memory under a byte budget and delivers them one batch at a
 * time, head first, on a single daemon worker thread. submit measures the payload, reserves its
 * bytes and serializes it, then moves the reservation into the queued total and wakes the worker.
 * The worker picks the head batch in nextAction under the lock, then sends it or checks readiness
 * outside the lock, and applies the outcome back under the lock. One ReentrantLock guards all
 * mutable state, and its Condition is signalled on every change, so the worker, awaitDrained and
 * shutdown wake on the same events. A batch that keeps failing moves from backoff retries to
 * BLOCKED, where readiness checks poll it until READY starts a new retry cycle.
 */
package io.ralraro.enterprise.exec.internal.insights

import io.ralraro.license.core.LicenseV3
import io.ralraro.reporter.InsightsReadiness
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.ArrayDeque
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * readinessProbe is both the sender used by deliver and, by default, the readiness source;
 * readinessCheck replaces only the latter. capacityBytes bounds queued plus reserved payload bytes
 * together.
 */
internal class InsightsPublisher(
    private val readinessProbe: LintBatchPublisher,
    private val license: LicenseV3,
    private val retryPolicy: InsightsRetryPolicy,
    private val capacityBytes: Long = DEFAULT_MAX_PENDING_REPORT_BYTES,
    private val clock: Clock = Clock.systemUTC(),
    private val capacityGate: PayloadSerializer = PayloadSerializer(),
    private val readinessPollInterval: Duration = DEFAULT_READINESS_POLL_INTERVAL,
    private val readinessCheck: (LicenseV3) -> InsightsReadiness = readinessProbe::checkReadiness,
) {
    private companion object {
        /**
         * Extra milliseconds shutdown waits for the worker after interrupting it.
         */
        const val LEGACY_LIMIT: Long = 100
        val DEFAULT_SHUTDOWN_TIMEOUT: Duration = Duration.ofSeconds(30)
        /**
         * Wait between readiness checks while the head batch is BLOCKED.
         */
        val DEFAULT_READINESS_POLL_INTERVAL: Duration = Duration.ofMinutes(1)
    }

    /**
     * Guards every var below and the mutable fields of each QueuedBatch.
     */
    private val lock = ReentrantLock()
    private val stateChanged: Condition = lock.newCondition()
    private val queue = ArrayDeque<QueuedBatch>()
    /**
     * Only ever appended to, so rejected batches stay visible in snapshot for the publisher's
     * lifetime.
     */
    private val rejectedBatches = mutableListOf<UnpublishedBatchStatus>()
    private var queuedBytes: Long = 0
    /**
     * Bytes claimed by submit calls that have passed reserve but not yet finished enqueue; it
     * counts against capacity so concurrent submits cannot overshoot it.
     */
    private var reservedBytes: Long = 0
    private var lastDeliveredAt: Instant? = null
    private var deliveredReportCount = 0L
    private var deliveredBatchCount = 0L
    private var shuttingDown = false
    /**
     * A System.nanoTime value, compared by subtraction so it still works if nanoTime wraps.
     */
    private var shutdownDeadlineNanos: Long? = null
    private var closed = false
    /**
     * Daemon, so an undrained queue does not keep the JVM alive. It is started at the end of init,
     * only after both checks pass.
     */
    private val worker = Thread(::drainQueue, "ralraro-insights-publisher").apply { isDaemon = true }

    init {
        require(capacityBytes > 0) { "Pending Insights report capacity must be greater than zero." }
        require(!readinessPollInterval.isNegative && !readinessPollInterval.isZero) {
            "Insights readiness poll interval must be greater than zero."
        }
        worker.start()
    }

    /**
     * The early isAccepting check avoids measuring payloads after shutdown. reserve and enqueue
     * repeat the check under the lock, because shutdown can start between steps. measureSize gets
     * capacityBytes as its limit, so a payload larger than the whole budget fails there before any
     * bytes are reserved.
     */
    fun submit(payload: InsightsReportSubmission): AdmissionStatus {
        if (!isAccepting()) {
            return AdmissionStatus.UNAVAILABLE
        }

        return when (val measured = capacityGate.measureSize(payload, capacityBytes)) {
            is MeasureResult.Measured -> {
                val reservation = reserve(measured.byteCount)
                if (reservation != AdmissionStatus.ACCEPTED) {
                    reservation
                } else {
                    enqueue(payload, measured.byteCount)
                }
            }

            MeasureResult.CapacityExceeded -> AdmissionStatus.CAPACITY_EXCEEDED
            MeasureResult.SerializationFailure -> AdmissionStatus.UNAVAILABLE
        }
    }

    private fun isAccepting(): Boolean {
        lock.withLock {
            return !shuttingDown && !closed
        }
    }

    /**
     * Example: capacity 1000, queued 600, reserved 300 leaves 100 bytes, so a 150-byte payload
     * gets CAPACITY_EXCEEDED and an 80-byte payload raises reservedBytes to 380.
     */
    private fun reserve(reservedPayloadBytes: Int): AdmissionStatus {
        lock.withLock {
            if (shuttingDown || closed) {
                return AdmissionStatus.UNAVAILABLE
            }
            // Capacity left after both queued and in-flight reserved payloads.
            if (reservedPayloadBytes > capacityBytes - queuedBytes - reservedBytes) {
                return AdmissionStatus.CAPACITY_EXCEEDED
            }
            reservedBytes += reservedPayloadBytes.toLong()
            return AdmissionStatus.ACCEPTED
        }
    }

    /**
     * Serialization runs outside the lock. The finally block returns the reservation on every path
     * that did not enqueue: a serialization failure, a shutdown that began meanwhile, or an
     * exception. enqueued is set only after the bytes have moved to queuedBytes, so the
     * reservation is never released twice.
     */
    private fun enqueue(payload: InsightsReportSubmission, reservedPayloadBytes: Int): AdmissionStatus {
        var enqueued = false
        try {
            return when (val encoded = capacityGate.serialize(payload, reservedPayloadBytes)) {
                is EncodeResult.Encoded -> {
                    val encodedPayload = encoded.bytes
                    lock.withLock {
                        if (shuttingDown || closed) {
                            return AdmissionStatus.UNAVAILABLE
                        }
                        queue.addLast(
                            QueuedBatch(
                                requestId = payload.requestId,
                                specifications = payload.specifications,
                                repoUrl = payload.repoUrl,
                                buildId = payload.buildId,
                                payload = encodedPayload,
                            ),
                        )
                        // Moves the reservation into queuedBytes in the same critical section as
                        // the addLast, so the two totals never count the batch twice or drop it.
                        reservedBytes -= reservedPayloadBytes.toLong()
                        queuedBytes += reservedPayloadBytes.toLong()
                        enqueued = true
                        EventLog.logInfo(
                            "insights",
                            "insights.batch_queued",
                            mapOf(
                                "requestId" to payload.requestId,
                                "reportCount" to payload.specifications.size,
                                "outcome" to "success",
                            ),
                        )
                        // Wakes the worker waiting in nextAction and any awaitDrained callers.
                        stateChanged.signalAll()
                    }
                    AdmissionStatus.ACCEPTED
                }

                EncodeResult.SerializationFailure -> AdmissionStatus.UNAVAILABLE
            }
        }
        finally {
            if (!enqueued) {
                release(reservedPayloadBytes.toLong())
            }
        }
    }

    private fun release(payloadBytes: Long) {
        lock.withLock {
            reservedBytes -= payloadBytes
        }
    }

    /**
     * Merges queued and rejected batches and groups them by requestId in first-seen order. repoUrl
     * and buildId come from the first batch of each group. The overall state looks only at the
     * queue, so rejected batches never make it unhealthy, and BLOCKED takes precedence over
     * RETRYING.
     */
    fun snapshot(): InsightsQueueSnapshot {
        lock.withLock {
            val unpublishedBatches = queue.map { it.toPendingReport() } + rejectedBatches
            val requests = unpublishedBatches
                .groupBy { it.requestId }
                .map { (requestId, batches) ->
                    val batchStatus = batches.first()
                    InsightsRequestStatus(
                        requestId,
                        batchStatus.repoUrl,
                        batchStatus.buildId,
                        batches.flatMap { it.specifications },
                    )
                }
            return InsightsQueueSnapshot(
                state = when {
                    queue.any { it.state == DeliveryState.BLOCKED } -> "blocked"
                    queue.any { it.state == DeliveryState.RETRYING } -> "retrying"
                    else -> "healthy"
                },
                lastSuccessfulDeliveryAt = lastDeliveredAt,
                publishedReportCount = deliveredReportCount,
                publishedBatchCount = deliveredBatchCount,
                unpublishedReports = requests,
            )
        }
    }

    /**
     * Excludes bytes still reserved by in-progress submits.
     */
    fun getQueuedBytes(): Long = lock.withLock { queuedBytes }

    /**
     * awaitNanos returns the time left, so the loop survives spurious wakeups without extending
     * the timeout. A batch being sent stays at the head until its outcome is handled, so the queue
     * is empty only after every batch has been delivered or rejected.
     */
    fun awaitDrained(timeout: Duration): Boolean {
        var remainingNanos = RetryBackoff.toNanos(timeout)
        lock.withLock {
            while (queue.isNotEmpty() && remainingNanos > 0) {
                remainingNanos = stateChanged.awaitNanos(remainingNanos)
            }
            return queue.isEmpty()
        }
    }

    @Synchronized
    fun shutdown(timeout: Duration = DEFAULT_SHUTDOWN_TIMEOUT) {
        if (closed) return
        lock.withLock {
            shuttingDown = true
            // The worker exits once the queue is empty or this deadline passes, whichever comes
            // first.
            shutdownDeadlineNanos = System.nanoTime() + RetryBackoff.toNanos(timeout)
            stateChanged.signalAll()
        }
        worker.join(RetryBackoff.toMillis(timeout))
        // The worker can still be alive if a send or readiness check is running past the timeout.
        // The interrupt is meant to end it, and the join then waits at most LEGACY_LIMIT ms more.
        if (worker.isAlive) {
            worker.interrupt()
            worker.join(LEGACY_LIMIT)
        }
        closed = true
        val reportCount = lock.withLock { queue.sumOf { it.specifications.size } }
        // Reports "drained" only if the worker has stopped and no reports remain queued.
        // Undelivered batches stay in the queue and still appear in snapshot.
        EventLog.logInfo(
            "insights",
            "insights.shutdown_completed",
            mapOf(
                "outcome" to if (!worker.isAlive && reportCount == 0) "drained" else "timed_out",
                "reportCount" to reportCount,
            ),
        )
    }

    /**
     * The network calls happen without the lock, so submit, snapshot and getQueuedBytes are not
     * blocked while a batch is in flight. The loop ends when nextAction returns null.
     */
    private fun drainQueue() {
        while (true) {
            val action = nextAction() ?: return
            when (action) {
                is PublishStep.Send -> handleResult(
                    batch = action.batch,
                    result = deliver(action.batch),
                )

                is PublishStep.CheckReadiness -> handleReadiness(
                    batch = action.batch,
                    readiness = readinessCheck(license),
                )
            }
        }
    }

    // Blocks until the head batch is due; returns null once shutdown is requested and the queue is empty
    // or the shutdown deadline has passed.
    private fun nextAction(): PublishStep? {
        lock.withLock {
            while (true) {
                val next = queue.firstOrNull()
                if (next == null) {
                    if (shuttingDown) return null
                    stateChanged.await()
                    continue
                }
                val nowNanos = System.nanoTime()
                val deadline = shutdownDeadlineNanos
                // Once shutdown is requested, a due batch is not started after the deadline, even
                // if the queue is not empty.
                if (shuttingDown && (deadline == null || nowNanos - deadline >= 0)) {
                    return null
                }
                val remaining = next.nextAttemptNanos - nowNanos
                if (remaining <= 0) {
                    // A BLOCKED batch gets a readiness check instead of a send, and its attempt
                    // counters are not incremented.
                    if (next.state == DeliveryState.BLOCKED) {
                        EventLog.logInfo("insights", "insights.readiness_check_started", batchAttributes(next, "started"))
                        return PublishStep.CheckReadiness(next)
                    }
                    // attemptCount counts every send over the batch's life. retryCycleAttemptCount
                    // counts sends since the last READY and decides when scheduleRetry blocks the
                    // batch.
                    next.attemptCount++
                    next.retryCycleAttemptCount++
                    EventLog.logDebug("insights", "insights.report_attempted", batchAttributes(next, "started"))
                    return PublishStep.Send(next)
                }
                val remainingUntilShutdown = deadline?.minus(nowNanos)
                // During shutdown the wait is capped at the time left before the deadline, so the
                // worker wakes in time to stop.
                val waitNanos = if (shuttingDown && remainingUntilShutdown != null) {
                    minOf(remaining, remainingUntilShutdown.coerceAtLeast(0L))
                } else {
                    remaining
                }
                if (waitNanos == 0L && shuttingDown) return null
                // Any signal ends the wait early, and the loop then re-reads the head, because the
                // queue or the batch state may have changed.
                stateChanged.awaitNanos(waitNanos)
            }
        }
    }

    /**
     * Any Exception becomes a retryable failure carrying the class name and at most 20 stack
     * frames, with no status code.
     */
    private fun deliver(batch: QueuedBatch): DeliveryOutcome =
        try {
            readinessProbe.send(capacityGate.deserialize(batch.payload), license)
        } catch (throwable: Exception) {
            DeliveryOutcome.RetryableFailure(
                exceptionType = throwable::class.java.name,
                stackTrace = throwable.stackTrace.take(20).map(StackTraceElement::toString),
            )
        }

    /**
     * The result is ignored unless this batch is still the head and still BLOCKED. READY starts a
     * new retry cycle that is due at once. NOT_READY and UNAVAILABLE both schedule the next check
     * one poll interval later.
     */
    private fun handleReadiness(batch: QueuedBatch, readiness: InsightsReadiness) {
        lock.withLock {
            if (queue.firstOrNull() !== batch || batch.state != DeliveryState.BLOCKED) return
            val nowNanos = System.nanoTime()
            if (readiness == InsightsReadiness.READY) {
                batch.retryCycleAttemptCount = 0
                batch.state = DeliveryState.RETRYING
                batch.nextAttemptNanos = nowNanos
            } else {
                batch.nextAttemptNanos = nowNanos + RetryBackoff.toNanos(readinessPollInterval)
            }
            EventLog.logInfo(
                "insights",
                "insights.readiness_check_completed",
                batchAttributes(
                    batch,
                    when (readiness) {
                        InsightsReadiness.READY -> "ready"
                        InsightsReadiness.NOT_READY -> "not_ready"
                        InsightsReadiness.UNAVAILABLE -> "unavailable"
                    },
                ),
            )
            stateChanged.signalAll()
        }
    }

    private fun handleResult(batch: QueuedBatch, result: DeliveryOutcome) {
        lock.withLock {
            // Checks identity, not data-class equality, so only the exact batch that was handed
            // out can be resolved.
            if (queue.firstOrNull() !== batch) return
            when (result) {
                DeliveryOutcome.Delivered -> markDelivered(batch)
                is DeliveryOutcome.PermanentRejection -> handleRejection(batch, result.statusCode)
                is DeliveryOutcome.RetryableFailure -> scheduleRetry(batch, result)
            }
            stateChanged.signalAll()
        }
    }

    /**
     * lastDeliveredAt uses the injected wall clock, while scheduling uses System.nanoTime.
     */
    private fun markDelivered(batch: QueuedBatch) {
        queue.removeFirst()
        queuedBytes -= batch.payload.size.toLong()
        deliveredReportCount += batch.specifications.size.toLong()
        deliveredBatchCount++
        lastDeliveredAt = clock.instant()
        EventLog.logInfo("insights", "insights.report_delivered", batchAttributes(batch, "success"))
    }

    /**
     * A permanent rejection frees the batch's bytes and is not retried. A REJECTED copy is
     * recorded so that snapshot can still report its reports.
     */
    private fun handleRejection(batch: QueuedBatch, statusCode: Int) {
        queue.removeFirst()
        queuedBytes -= batch.payload.size.toLong()
        rejectedBatches.add(
            batch.copy(
                state = DeliveryState.REJECTED,
                lastFailureAt = clock.instant(),
                lastFailureReason = "Insights rejected the batch with HTTP $statusCode.",
            ).toPendingReport(),
        )
        EventLog.logInfo(
            "insights",
            "insights.report_rejected",
            batchAttributes(batch, "failure") + ("status" to statusCode),
        )
    }

    private fun scheduleRetry(batch: QueuedBatch, failure: DeliveryOutcome.RetryableFailure) {
        batch.state = DeliveryState.RETRYING
        batch.lastFailureAt = clock.instant()
        batch.lastFailureReason = "Insights delivery failed; waiting for retry or readiness recovery."

        // Once the retry cycle is used up, the batch waits for a readiness check instead of another backoff.
        val exhausted = batch.retryCycleAttemptCount >= retryPolicy.maxRetries + 1
        val delay = RetryBackoff.backoffDelay(retryPolicy, batch.retryCycleAttemptCount)
        if (exhausted) {
            batch.state = DeliveryState.BLOCKED
            batch.nextAttemptNanos = System.nanoTime()
        } else {
            batch.nextAttemptNanos = System.nanoTime() + RetryBackoff.toNanos(delay)
        }

        val attributes = batchAttributes(batch, if (exhausted) "blocked" else "retrying") +
            buildMap<String, Any> {
                if (exhausted) {
                    put("readinessPollIntervalMs", RetryBackoff.toMillis(readinessPollInterval))
                } else {
                    put("retryDelayMs", RetryBackoff.toMillis(delay))
                }
                failure.statusCode?.let { put("status", it) }
            }
        EventLog.logInfo("insights", "insights.retry_scheduled", attributes)
        // Exception details are logged only at debug level, and only when the failure came from a
        // thrown exception, as in deliver's catch.
        if (failure.exceptionType != null) {
            EventLog.logDebug("insights", "insights.retry_scheduled", attributes + failureAttributes(failure))
        }
    }

    /**
     * Every specification in the batch inherits the batch-level state, attempt count and failure
     * details.
     */
    private fun QueuedBatch.toPendingReport(): UnpublishedBatchStatus =
        UnpublishedBatchStatus(
            requestId = requestId,
            repoUrl = repoUrl,
            buildId = buildId,
            specifications = specifications.map {
                InsightsReportStatus(
                    specId = it.specId,
                    state = state,
                    attemptCount = attemptCount,
                    lastFailureAt = lastFailureAt,
                    lastFailureReason = lastFailureReason,
                )
            },
        )

    private fun failureAttributes(failure: DeliveryOutcome.RetryableFailure): Map<String, Any> =
        buildMap {
            failure.exceptionType?.let { put("exceptionType", it) }
            if (failure.stackTrace.isNotEmpty()) put("stackTrace", failure.stackTrace)
        }

    /**
     * attempt is the lifetime attemptCount, not the count within the current retry cycle.
     */
    private fun batchAttributes(batch: QueuedBatch, outcome: String): Map<String, Any> =
        mapOf(
            "requestId" to batch.requestId,
            "reportCount" to batch.specifications.size,
            "attempt" to batch.attemptCount,
            "outcome" to outcome,
        )

    /**
     * Uses the default shutdown timeout. The monitor is reentrant, so the nested synchronized
     * shutdown call does not deadlock.
     */
    @Synchronized
    fun close() {
        shutdown()
    }

    /**
     * The vars change only under lock. payload is a val, so deliver can read it outside the lock.
     */
    private data class QueuedBatch(
        val requestId: String,
        val specifications: List<InsightsSpecificationSubmission>,
        val repoUrl: String,
        val buildId: String?,
        val payload: ByteArray,
        var attemptCount: Int = 0,
        var retryCycleAttemptCount: Int = 0,
        var state: DeliveryState = DeliveryState.PENDING,
        var lastFailureAt: Instant? = null,
        var lastFailureReason: String? = null,
        var nextAttemptNanos: Long = 0,
    )

    /**
     * The worker's next unit of work is chosen under the lock and carried out outside it.
     */
    private sealed interface PublishStep {
        data class Send(val batch: QueuedBatch) : PublishStep
        data class CheckReadiness(val batch: QueuedBatch) : PublishStep
    }
}
