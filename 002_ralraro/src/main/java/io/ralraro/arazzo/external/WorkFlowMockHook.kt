/*
 * Mock-run listener whose two callbacks default to no-ops.
 */
package io.ralraro.arazzo.external

interface WorkFlowMockHook {
    fun onEvent(event: WorkflowMockEvent) {}
    fun onDiagram(flowName: String, diagram: String) {}
}
