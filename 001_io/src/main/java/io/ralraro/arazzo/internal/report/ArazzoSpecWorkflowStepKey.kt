/*
 * Identifies a step by spec, workflow and step id, and is equal only when all three match.
 */
package io.ralraro.arazzo.internal.report

internal data class ArazzoSpecWorkflowStepKey(val specId: String, val workflowId: String, val stepId: String)
