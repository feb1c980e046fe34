/*
 * Tracks coverage of data representations, per grouping key and overall, and streams the figures
 * to one session. refresh loads the representations, groups them and clears recorded hits.
 * computeCoverage records a hit and publishes group and total percentages on an IO coroutine.
 * getCoverage only reads.
 */
package io.ralraro.studio.internal.core.studio.config.coverage

import io.ralraro.studio.internal.core.studio.dto.CoverageEvent
import io.ralraro.studio.internal.core.studio.dto.CoverageHitEvent
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * getScenarios runs once from init and again on every refresh. eventId is the id on every
 * published event.
 */
data class ApiCoverageListener(private val eventId: String, private val sseService: EventPublisher, private val sessionId: String, private val getScenarios: () -> List<DataRepresentation>) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json { encodeDefaults = true }

    @Volatile
    private var dataByGroup: Map<String, List<DataRepresentation>> = emptyMap()

    @Volatile
    private var totalCount: Int = 0

    /**
     * Holds, per grouping key, the serialized keys already hit; refresh swaps in an empty map,
     * discarding earlier hits.
     */
    @Volatile
    private var matchedKeys: ConcurrentHashMap<String, MutableSet<String>> = ConcurrentHashMap()

    @Volatile
    private var representations: List<DataRepresentation> = emptyList()

    init { refresh() }

    fun refresh() {
        representations = getScenarios()
        dataByGroup = representations.groupBy { it.getMainGroupingKey() }
        totalCount = dataByGroup.values.sumOf { it.size }
        matchedKeys = ConcurrentHashMap()
    }

    fun find(predicate: (DataRepresentation) -> Boolean): DataRepresentation? =
        representations.firstOrNull(predicate)

    fun computeCoverage(representation: DataRepresentation): Int {
        val groupKey = representation.getMainGroupingKey()
        val group = dataByGroup[groupKey] ?: return 0
        if (group.isEmpty()) return 0

        // A concurrent key set lets parallel calls share a group; a repeated key is not added
        // twice, so repeat hits leave coverage unchanged.
        val keys = matchedKeys.computeIfAbsent(groupKey) { ConcurrentHashMap.newKeySet() }
        keys.add(representation.serializeToKey())

        // Example: 2 distinct keys in a group of 3 gives 66.67, truncated to 66.
        val coveragePercent = ((keys.size.toDouble() / group.size) * 100).toInt()
        publishCoverage(representation, coveragePercent)
        return coveragePercent
    }

    fun getCoverage(representation: DataRepresentation): Int {
        val groupKey = representation.getMainGroupingKey()
        val group = dataByGroup[groupKey] ?: return 0
        if (group.isEmpty()) return 0
        // Creates no key set and publishes nothing; a group with no hits yet gives 0.
        val keys = matchedKeys[groupKey] ?: return 0
        return ((keys.size.toDouble() / group.size) * 100).toInt()
    }

    // Sends the group's hit coverage, then the overall coverage, to the session's event stream.
    private fun publishCoverage(representation: DataRepresentation, percentage: Int) {
        val totalMatched = matchedKeys.values.sumOf { it.size }
        val totalPercent = if (totalCount > 0) ((totalMatched.toDouble() / totalCount) * 100).toInt() else 0

        // computeCoverage returns before these events are sent. One launch sends its two payloads
        // in order, but separate launches have no set order.
        scope.launch {
            val hitPayload = json.encodeToString(CoverageHitEvent(group = representation.getMainGroupingKey(), coverage = percentage))
            sseService.publish(sessionId, StudioEvent(id = eventId, type = StreamEventType.DATA, data = hitPayload))

            val coveragePayload = json.encodeToString(CoverageEvent(coverage = totalPercent))
            sseService.publish(sessionId, StudioEvent(id = eventId, type = StreamEventType.DATA, data = coveragePayload))
        }
    }
}
