/*
 * Builds a WorkflowSettings for mock runs and sets it on the context holder of
 * ArazzoContractTests. A helper runs a block once for each mock listener in list order.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.flow.ArazzoContractTests
import io.ralraro.arazzo.internal.flow.WorkflowSettings

fun List<WorkFlowMockHook>.onEachListener(block: (WorkFlowMockHook) -> Unit) = this.forEach(block)

fun setWorkflowMockSettings(
    host: String? = null,
    port: Int? = null,
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet()
) {
    ArazzoContractTests.getContextHolder().set(
        WorkflowSettings(
            sourceNameToBaseUrl = sourceNameToBaseUrl,
            labels = labels,
            baseUrl = host?.let { h ->
                port?.let { p -> "http://$h:$p" }
            },
            serverUrlIndex = serverUrlIndex,
            serverName = serverName
        )
    )
}
