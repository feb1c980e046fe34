/*
 * Describes a failed lookup of a workflow or a step by id; toException turns either case into a
 * ContractException whose message quotes the id through KeyNames.format and whose breadcrumb is
 * the raw id.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.internal.async.KeyNames
import io.ralraro.core.pattern.ContractException

sealed interface LookupFailure {
    data class Workflow(val workflowId: String) : LookupFailure {
        override fun toException(): ContractException =
            ContractException("Workflow with workflowId ${KeyNames.format(workflowId)} not found", breadCrumb = workflowId)
    }

    data class Step(val stepId: String) : LookupFailure {
        override fun toException(): ContractException =
            ContractException("Step with stepId ${KeyNames.format(stepId)} not found in the current workflow", breadCrumb = stepId)
    }

    fun toException(): ContractException
}
