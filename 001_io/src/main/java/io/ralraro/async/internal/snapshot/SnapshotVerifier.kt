/*
 * Counts messages per topic from a supplied source and checks how many arrived on each tracked
 * channel since a baseline was taken. startTracking records each channel's current count as its
 * baseline, with an expected delta of 0. deltaCounts and verify recount the whole source and
 * subtract those baselines; verify then merges every channel's mismatch text into one result. All
 * reads and writes of the snapshot map are synchronized on that map.
 */
package io.ralraro.async.internal.snapshot

import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.mock.model.ChannelDeltaVerificationResult
import io.ralraro.async.mock.model.SnapshotVerificationResult

/**
 * messageSource is invoked again on every count, so each result reflects the list as it stands at
 * that call.
 */
class SnapshotVerifier(private val messageSource: () -> List<MessageValue>) {
    fun messageCount(): Int = messageSource().size

    // Records the current per-channel message counts as baselines; new snapshots expect a delta of 0.
    fun startTracking(
        channels: List<String>,
        predicate: (Int, MessageValue) -> Boolean = ::acceptAny
    ): Map<String, Int> = synchronized(snapshots) {
        // With the default predicate, messages on topics a, a, b give {a=2, b=1}; the predicate
        // sees each message with its position in the source.
        val baseline = messageSource()
            .withIndex()
            .filter { indexed -> predicate(indexed.index, indexed.value) }
            .groupBy { indexed -> indexed.value.topic }
            .mapValues { (_, values) -> values.size }
        // Duplicate channels collapse to one entry, and a channel with no messages yet gets
        // baseline 0.
        val tracked = channels
            .distinct()
            .associateWith { baseline[it] ?: 0 }
        // Tracking a channel again replaces its earlier snapshot, resetting its baseline.
        tracked.forEach { (channel, value) ->
            snapshots[channel] = TrackedSnapshot(channel, 0, value)
        }
        tracked
    }

    /**
     * An empty list returns every tracked channel; an untracked name throws
     * NoSuchElementException.
     */
    fun deltaCounts(channels: List<String>): Map<String, Int> =
        computeDeltas(channels).associate { it.channel to it.actualDeltaCount }

    /**
     * With no channels tracked, the result is a success with no errors.
     */
    fun verify(): SnapshotVerificationResult = aggregate(computeDeltas())

    fun expectedCounts(): Map<String, Int> = synchronized(snapshots) {
        snapshots.values.associate { it.channel to it.expectedDeltaCount }
    }

    private fun computeDeltas(channels: List<String> = emptyList()): List<ChannelDeltaVerificationResult> {
        synchronized(snapshots) {
            val counts = messageSource()
                .filter(::acceptAll)
                .groupBy { it.topic }
                .mapValues { (_, values) -> values.size }

            return selectSnapshots(channels).map { snapshot -> buildResult(snapshot, counts) }
        }
    }

    private fun buildResult(snapshot: TrackedSnapshot, counts: Map<String, Int>): ChannelDeltaVerificationResult {
        val actualDeltaCount = actualDelta(snapshot, counts)
        val errors = listOfNotNull(describeMismatch(snapshot, actualDeltaCount))
        return ChannelDeltaVerificationResult(
            success = errors.isEmpty(),
            channel = snapshot.channel,
            expectedDeltaCount = snapshot.expectedDeltaCount,
            actualDeltaCount = actualDeltaCount,
            errors = errors
        )
    }

    /**
     * Baseline 2 and 5 messages now give a delta of 3; if the source has shrunk below the
     * baseline, the delta is negative.
     */
    private fun actualDelta(snapshot: TrackedSnapshot, counts: Map<String, Int>): Int =
        (counts[snapshot.channel] ?: 0) - snapshot.baselineMessageCount

    private fun describeMismatch(snapshot: TrackedSnapshot, actualDeltaCount: Int): String? =
        if (actualDeltaCount == snapshot.expectedDeltaCount) {
            null
        } else {
            "Expected ${snapshot.expectedDeltaCount} on channel ${snapshot.channel} but received $actualDeltaCount." +
                newLine +
                "Refer to Message Count Report to verify the message counts on different channels."
        }

    /**
     * Callers already holding the lock re-enter it, since JVM monitors are reentrant.
     */
    private fun selectSnapshots(channels: List<String>): List<TrackedSnapshot> =
        synchronized(snapshots) {
            if (channels.isEmpty()) {
                snapshots.values.toList()
            } else {
                channels.map { channel ->
                    snapshots[channel] ?: throw NoSuchElementException(
                        "No active snapshot found for channel '$channel'"
                    )
                }
            }
        }

    private fun aggregate(results: List<ChannelDeltaVerificationResult>): SnapshotVerificationResult {
        val errors = results.flatMap { it.errors }
        return if (errors.isEmpty()) SnapshotVerificationResult(success = true)
        else SnapshotVerificationResult(success = false, errors = errors)
    }

    private fun acceptAny(index: Int, value: MessageValue): Boolean = true

    private fun acceptAll(value: MessageValue): Boolean = true

    private data class TrackedSnapshot(
        val channel: String,
        val expectedDeltaCount: Int,
        val baselineMessageCount: Int
    )

    /**
     * Keyed by channel name; insertion order is kept, so results follow the order in which
     * channels were first tracked.
     */
    private val snapshots = linkedMapOf<String, TrackedSnapshot>()
}
