/*
 * Marker pairing a subscriber's state with a partition and offset, which KafkaOffsetTracker
 * compares against captured boundaries.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.internal.messages.Marker
import org.apache.kafka.common.TopicPartition

internal data class KafkaPosition(
    val subscriberState: PartitionState,
    val partition: TopicPartition,
    val offset: Long,
) : Marker
