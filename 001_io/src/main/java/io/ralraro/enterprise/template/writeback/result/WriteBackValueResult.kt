/*
 * Holds the outcome for a single value: the node to store plus any issues and external changes.
 */
package io.ralraro.enterprise.template.writeback.result

data class WriteBackValueResult<N>(val value: N, val issues: List<TemplateIssue> = emptyList(), val externalValueChanges: List<ExternalTemplateValueChange<N>> = emptyList())
