/*
 * Identifies a workflow within a spec, and is equal only when both ids match.
 */
package io.ralraro.arazzo.internal.report

internal data class ArazzoSpecWorkflowKey(val specId: String, val workflowId: String)
