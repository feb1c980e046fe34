/*
 * Builds a WorkflowSettings for test runs from contract paths, hooks, labels, per-source base URLs
 * and server selection. It then sets this on the context holder of ArazzoContractTests.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.flow.ArazzoContractTests
import io.ralraro.arazzo.internal.flow.WorkflowSettings

fun List<WorkFlowTestHook>.onEachListener(block: (WorkFlowTestHook) -> Unit) = this.forEach(block)

fun setWorkflowTestSettings(
    contractPaths: String,
    hooks: List<WorkFlowTestHook>,
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet()
) {
    // Unlike the mock settings, no baseUrl is passed, so WorkflowSettings keeps its default for
    // it.
    ArazzoContractTests.getContextHolder().set(
        WorkflowSettings(
            hooks = hooks,
            labels = labels,
            contractPathData = contractPaths,
            sourceNameToBaseUrl = sourceNameToBaseUrl,
            serverUrlIndex = serverUrlIndex,
            serverName = serverName,
        )
    )
}
