/*
 * Receives test records, context diagrams and per-workflow and final coverage; all five methods
 * are abstract, so implementers must define each one.
 */
package io.ralraro.arazzo.external

interface WorkFlowTestHook {
    fun onExecute(testResultRecord: HookTestRecord)
    fun onContextDiagrams(contextName: String, contextDiagrams: String)
    fun onWorkflowCoverage(workflowId: String, coverage: Int)
    fun onFinalCoverage(coverage: Int)
    fun onEnd()


}
