/*
 * Stores the settings for a workflow contract test run in ArazzoContractTests' thread-local
 * context. Because it is thread-local, setWorkflowTestSettings must run on the same thread as the
 * tests that use it, and each call replaces that thread's earlier context. onEachListener runs a
 * block for every hook in list order.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.TestRunContext
import io.ralraro.core.getConfigFilePath

fun List<WorkFlowTestHook>.onEachListener(block: (WorkFlowTestHook) -> Unit) {
    this.forEach(block)
}

fun setWorkflowTestSettings(
    contractPaths: String,
    hooks: List<WorkFlowTestHook> = emptyList(),
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet(),
    configFilePath: String = getConfigFilePath()
) {
    ArazzoContractTests.threadContextLocal.set(
        TestRunContext(
            hooks,
            internalContractPaths = contractPaths,
            labels = labels,
            internalServerUrlProperties = sourceNameToBaseUrl,
            internalServerUrlIndex = serverUrlIndex,
            internalServerName = serverName,
            internalConfigFilePath = configFilePath
        )
    )
}
