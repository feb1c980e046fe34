/*
 * Shared breadcrumb labels; INPUTS_LABEL tags workflow input validation failures.
 */
package io.ralraro.arazzo.internal.step

const val WORKFLOW_LABEL = "WORKFLOW"
const val INPUTS_LABEL = "INPUTS"
