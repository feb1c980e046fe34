/*
 * Callback interface whose methods have empty default bodies, so a listener overrides only the
 * events it needs.
 */
package io.ralraro.arazzo.external

interface WorkFlowMockHook {
    fun onEvent(event: WorkflowMockEvent) {}
    fun onDiagram(flowName: String, diagram: String) {}
}
