/*
 * Passes workflow test settings to the contract test runner by building a MockSettings value and
 * setting it on the runner's shared stateHolder.
 */
package io.ralraro.arazzo.external

import io.ralraro.arazzo.internal.runner.ArazzoContractTests
import io.ralraro.arazzo.internal.runner.MockSettings

/**
 * Calls block on each hook in list order, and an empty list calls nothing.
 */
fun List<WorkFlowTestHook>.onEachListener(block: (WorkFlowTestHook) -> Unit) {
    forEach {
        block(it)
    }
}

/**
 * If the server index and name are left out they pass as null, and missing base URLs and labels
 * pass as empty collections.
 */
fun setWorkflowTestSettings(
    contractPaths: String,
    hooks: List<WorkFlowTestHook>,
    serverUrlIndex: Int? = null,
    serverName: String? = null,
    sourceNameToBaseUrl: Map<String, String> = emptyMap(),
    labels: Set<String> = emptySet(),
) {
    ArazzoContractTests.stateHolder.set(
        MockSettings(
            hooks = hooks,
            labels = labels,
            sourceNameToBaseUrl = sourceNameToBaseUrl,
            serverUrlIndex = serverUrlIndex,
            serverName = serverName,
            contractPaths = contractPaths,
        ),
    )
}
