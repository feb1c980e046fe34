/*
 * Provides helpers for workflow mock hooks. One calls a block on every listener in list order. The
 * other builds MockSettings from an optional host, port and server choice and stores them in
 * ArazzoContractTests.stateHolder.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.runner.ArazzoContractTests
import io.ralraro.arazzo.internal.runner.MockSettings

fun List<WorkFlowMockHook>.onEachListener(block: (WorkFlowMockHook) -> Unit) = this.forEach { listener -> block.invoke(listener) }

fun setWorkflowMockSettings(
    host: String? = null,
    port: Int? = null,
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet()
) {
    val setBaseUrl: String? = when {
        host != null && port != null -> "http://$host:$port"
        else -> null
    }

    val workflowMockSettings = MockSettings(
        labels = labels,
        sourceNameToBaseUrl = sourceNameToBaseUrl,
        setBaseUrl = setBaseUrl,
        serverIndex = serverUrlIndex,
        serverName = serverName
    )
    ArazzoContractTests.stateHolder.set(workflowMockSettings)
}
