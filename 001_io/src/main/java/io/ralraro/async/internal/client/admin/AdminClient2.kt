package io.ralraro.async.internal.client.admin

import io.ralraro.async.internal.client.config.AsyncClientServerConfig

/**
 * Minimal admin interface for broker-specific topic management and health/stat reporting.
 */
interface AdminClient2 : AutoCloseable {
    /**
     * The shown implementations read broker options from adminProps with safe casts, so a key
     * holding the wrong type is treated as absent rather than rejected.
     */
    val config: AsyncClientServerConfig

    /**
     * Check if the broker is accessible and operational.
     * @return true if the broker is available, false otherwise
     */
    fun isAvailable(): Boolean

    /**
     * Get queue/topic message counts for monitoring purposes.
     * @return Map of queue/topic names to their message counts (implementations may return an empty map)
     */
    fun getQueueMessageCounts(): Map<String, Int>

    /**
     * Declare or ensure topics exist.
     * @param topics The topics/queues to declare
     * @param partitions The number of partitions per topic
     * @param replicationFactor The replication factor per topic
     */
    fun declareTopics(topics: List<String>, partitions: Int = 1, replicationFactor: Short = 1): Unit
}
