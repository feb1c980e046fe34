/*
 * Tracks Kafka partition offsets per subscriber and lets callers wait until every subscriber has
 * handled the messages that existed at a captured moment. Subscribers come from newSubscriber, get
 * partitions through assignOffsets and move forward through advancePosition, all under one lock.
 * The lock's condition wakes waiters on each offset or error change. captureBoundary reads the
 * latest offsets through a lazily created admin client and returns a handler that classifies
 * positions against them and blocks in setTimeout until committed offsets reach them. An error
 * recorded by failSubscriber or close ends any such wait with an exception.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.internal.messages.Marker
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.ListOffsetsOptions
import org.apache.kafka.clients.admin.OffsetSpec
import org.apache.kafka.common.IsolationLevel
import org.apache.kafka.common.TopicPartition
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class KafkaOffsetTracker(
    private val bootstrapServers: String,
    private val adminProperties: Map<String, Any>,
    private val isolationLevel: IsolationLevel,
) {
    private val lock = ReentrantLock()
    private val stateChanged = lock.newCondition()
    /**
     * No method here removes a subscriber, so each capture must cover every one ever created.
     */
    private val subscribers = mutableListOf<PartitionState>()
    /**
     * Built on first use, so close never connects just to shut down; adminProperties can override
     * bootstrap.servers because the right-hand map wins in +.
     */
    private val adminClient: Lazy<AdminClient> = lazy {
        AdminClient.create(mapOf("bootstrap.servers" to bootstrapServers) + adminProperties)
    }
    private var closed = false

    fun newSubscriber(): PartitionState =
        lock.withLock {
            PartitionState().also(subscribers::add)
        }

    fun assignOffsets(
        subscriber: PartitionState,
        offsets: Map<TopicPartition, Long>,
    ) {
        lock.withLock {
            // The assigned set is replaced, but offsets are only added or overwritten, so
            // partitions that are no longer assigned keep their old entries.
            subscriber.assignedPartitions = offsets.keys
            subscriber.committedOffsets.putAll(offsets)
            stateChanged.signalAll()
        }
    }

    fun createPosition(
        subscriber: PartitionState,
        partition: TopicPartition,
        offset: Long,
    ): Marker {
        return KafkaPosition(
            subscriberState = subscriber,
            partition = partition,
            offset = offset,
        )
    }

    fun advancePosition(
        subscriber: PartitionState,
        partition: TopicPartition,
        offset: Long,
    ) {
        lock.withLock {
            // Offsets must be assigned first; with committed 5, advancing to 4 throws, while 5 or
            // 7 is accepted.
            val currentOffset = subscriber.committedOffsets[partition] ?: error("Unassigned Kafka partition $partition")
            if (offset < currentOffset) {
                error("Kafka position moved backwards on $partition")
            }
            subscriber.committedOffsets[partition] = offset
            stateChanged.signalAll()
        }
    }

    fun failSubscriber(
        subscriber: PartitionState,
        error: Throwable,
    ) {
        lock.withLock {
            // Only the first error is kept, so close or later failures do not hide the cause that
            // setTimeout reports.
            if (subscriber.error == null) {
                subscriber.error = error
            }
            stateChanged.signalAll()
        }
    }

    fun close() {
        val clientToClose =
            lock.withLock {
                // This return leaves close itself, so a second call does nothing.
                if (closed) return
                closed = true
                subscribers.forEach { subscriber ->
                    if (subscriber.error == null) subscriber.error = IllegalStateException("Kafka subscriber shut down")
                }
                stateChanged.signalAll()
                // Only close the admin client if it was ever created
                if (adminClient.isInitialized()) adminClient.value else null
            }
        // The client is closed outside the lock, so a slow shutdown does not stall other methods
        // that need the lock.
        clientToClose?.close()
    }

    fun captureBoundary(): ConnectionHandler {
        // End offsets are fetched without holding the lock, so advancePosition is not blocked by
        // the network call; the check below catches changes made in between.
        val partitionsBySubscriber = snapshotSubscriberPartitions()
        val endOffsets = fetchEndOffsets(partitionsBySubscriber.values.flatten().toSet())
        lock.withLock {
            // A subscriber added during the fetch would be missing from the boundary, so the
            // capture is rejected instead.
            if (partitionsBySubscriber.keys != subscribers.toSet()) {
                error("Kafka subscribers changed while capturing consumption boundary")
            }
            if (partitionsBySubscriber.keys.any { subscriber -> subscriber.error != null }) {
                error("Kafka subscriber stopped while capturing consumption boundary")
            }
        }
        return CapturedBoundary(
            boundaryOffsets =
                partitionsBySubscriber.mapValues { (_, partitions) ->
                    partitions.associateWith { partition -> endOffsets.getValue(partition) }
                },
        )
    }

    private fun snapshotSubscriberPartitions(): Map<PartitionState, Set<TopicPartition>> =
        lock.withLock {
            if (closed) error("Kafka subscriber shut down")
            subscribers.associateWith { subscriber ->
                if (subscriber.error != null || subscriber.assignedPartitions.isEmpty()) {
                    error("Kafka subscriber is not ready to capture consumption boundary")
                }
                subscriber.assignedPartitions
            }
        }

    private fun fetchEndOffsets(partitions: Set<TopicPartition>): Map<TopicPartition, Long> {
        if (partitions.isEmpty()) return emptyMap()
        val adminClient =
            lock.withLock {
                if (closed) error("Kafka subscriber shut down")
                // The client is created under the lock after the closed check, so close cannot
                // miss a client created concurrently.
                this.adminClient.value
            }

        // Latest means the next offset to be written, e.g. 100 when offsets 0 to 99 exist. get
        // waits up to 10 seconds and throws on timeout or failure.
        val offsets =
            adminClient.listOffsets(
                partitions.associateWith { OffsetSpec.latest() },
                ListOffsetsOptions(isolationLevel),
            ).all().get(10, TimeUnit.SECONDS)
        return offsets.mapValues { (_, offsetInfo) -> offsetInfo.offset() }
    }

    private inner class CapturedBoundary(
        private val boundaryOffsets: Map<PartitionState, Map<TopicPartition, Long>>,
    ) : ConnectionHandler {
        override fun check(marker: Marker): Boolean? {
            // Null means this boundary does not cover the marker: it is another marker type, or
            // its subscriber was created after the capture.
            if (marker !is KafkaPosition) return null

            val boundaryOffset = getBoundaryOffset(marker) ?: return null
            // With a boundary of 100, offset 99 predates the capture and gives true, while offset
            // 100 gives false.
            return marker.offset < boundaryOffset
        }

        override fun setTimeout(duration: Duration) {
            // The deadline is fixed once, so repeated or spurious wakeups share one total budget.
            val deadlineNs = System.nanoTime() + duration.toNanos()

            return lock.withLock {
                while (true) {
                    checkSubscribersAlive()

                    val allBoundariesReached =
                        boundaryOffsets.all { (subscriber, offsets) ->
                            isBoundaryReached(subscriber, offsets)
                        }
                    if (allBoundariesReached) return

                    val remainingNs = deadlineNs - System.nanoTime()
                    if (remainingNs <= 0L) {
                        throw IllegalStateException("Timed out waiting for Kafka messages before captured boundary")
                    }
                    // awaitNanos releases the lock while waiting, which lets advancePosition and
                    // failSubscriber run and signal.
                    stateChanged.awaitNanos(remainingNs)
                }
            }
        }

        private fun isBoundaryReached(
            subscriber: PartitionState,
            offsets: Map<TopicPartition, Long>,
        ): Boolean =
            offsets.all { (partition, endOffset) ->
                (subscriber.committedOffsets[partition] ?: -1L) >= endOffset
            }

        private fun checkSubscribersAlive() {
            boundaryOffsets.keys.forEach { subscriber ->
                val error = subscriber.error ?: return@forEach
                // The first failed subscriber's error becomes the cause; because close sets an
                // error on every subscriber, closing ends any wait.
                throw IllegalStateException("Kafka subscriber stopped before captured end offsets were handled", error)
            }
        }

        private fun getBoundaryOffset(marker: KafkaPosition): Long? {
            // An unknown subscriber yields null, but a known subscriber on a partition outside the
            // capture throws.
            val partitions = boundaryOffsets[marker.subscriberState] ?: return null
            return partitions[marker.partition]
                ?: error("Partition ${marker.partition} was not part of the captured consumption boundary")
        }
    }
}
