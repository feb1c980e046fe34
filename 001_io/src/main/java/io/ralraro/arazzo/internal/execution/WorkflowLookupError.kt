/*
 * Represents a lookup that found no workflow or no step, and converts it into a ContractException
 * that shows the id unquoted in its message and passes the raw id as the second argument.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.step.ArazzoWorkflowUtils
import io.ralraro.core.pattern.ContractException

sealed interface WorkflowLookupError {
    data class Workflow(val workflowId: String) : WorkflowLookupError
    data class Step(val stepId: String) : WorkflowLookupError

    /**
     * The when covers both sealed subtypes exhaustively, so adding a subtype stops this from
     * compiling until a branch is added.
     */
    fun toContractException(): ContractException {
        return when (this) {
            is Workflow -> ContractException("Workflow with workflowId ${ArazzoWorkflowUtils.unquoteString(workflowId)} not found", workflowId)
            is Step -> ContractException("Step with stepId ${ArazzoWorkflowUtils.unquoteString(stepId)} not found in the current workflow", stepId)
        }
    }
}
