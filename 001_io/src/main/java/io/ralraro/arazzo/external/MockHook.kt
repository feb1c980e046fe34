/*
 * Sets per-thread mock settings that contract test runs read, and lets a list of hooks be walked
 * in order.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.TestRunContext

fun List<WorkFlowMockHook>.onEachListener(block: (WorkFlowMockHook) -> Unit) {
    this.forEach(block)
}

fun setWorkflowMockSettings(
    host: String? = null,
    port: Int? = null,
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet()
) {

    ArazzoContractTests.threadContextLocal.set(
        TestRunContext(
            labels = labels,
            internalServerUrlProperties = sourceNameToBaseUrl,
            internalServerUrl = if (host != null && port != null) "http://${host}:$port" else null,
            internalServerUrlIndex = serverUrlIndex,
            internalServerName = serverName
        )
    )
}
