/*
 * Names a step or workflow id that could not be found and turns it into a ContractException. The
 * message quotes the id, and the id is also passed to the exception. Being sealed,
 * when-expressions over it cover both cases without an else branch.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.core.pattern.ContractException

internal sealed interface LookupError {

    data class Step(val stepId: String) : LookupError {
        override fun toException(): ContractException {
            val message = "Step with stepId ${ValueUtils.quote(stepId)} not found in the current workflow"
            return ContractException(message, stepId)
        }
    }

    data class Workflow(val workflowId: String) : LookupError {
        override fun toException(): ContractException {
            val message = "Workflow with workflowId ${ValueUtils.quote(workflowId)} not found"
            return ContractException(message, workflowId)
        }
    }

    fun toException(): ContractException
}
