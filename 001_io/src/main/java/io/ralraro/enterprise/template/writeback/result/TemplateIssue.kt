/*
 * Lists the problems a template write-back can report, as a sealed interface so that callers can
 * match on each kind.
 */
package io.ralraro.enterprise.template.writeback.result

import com.fasterxml.jackson.core.JsonPointer

sealed interface TemplateIssue {
    /**
     * modifiedText is null when the edited node had no string form.
     */
    data class UnsafeInterpolatedTemplateUpdate(val reason: String, val message: String, val pointer: JsonPointer, val originalText: String, val resolvedText: String, val modifiedText: String?) : TemplateIssue
}
