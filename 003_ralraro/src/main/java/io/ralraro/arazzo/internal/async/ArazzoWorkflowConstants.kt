/*
 * Holds string keys; INPUTS labels input-validation failure breadcrumbs.
 */
package io.ralraro.arazzo.internal.async

object ArazzoWorkflowConstants {
    const val workflowKey = "WORKFLOW"
    const val inputsKey = "INPUTS"
}
