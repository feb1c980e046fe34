/*
 * Holds the outcome of writing back a whole document: the rewritten document plus its issues and
 * source changes, both empty by default.
 */
package io.ralraro.enterprise.template.writeback.result

import io.ralraro.enterprise.json.template.TemplateableDocument

data class TemplateWriteBackResult<N>(val writeBackDocument: TemplateableDocument<N>, val issues: List<TemplateIssue> = emptyList(), val externalValueChanges: List<ExternalTemplateValueChange<N>> = emptyList())
