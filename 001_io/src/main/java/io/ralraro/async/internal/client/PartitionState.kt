/*
 * Mutable per-consumer holder for assigned partitions, their committed offsets and the last error.
 */
package io.ralraro.async.internal.client

import org.apache.kafka.common.TopicPartition

class PartitionState {
    var assignedPartitions: Set<TopicPartition> = emptySet()
    val committedOffsets: MutableMap<TopicPartition, Long> = mutableMapOf()
    var error: Throwable? = null
}
