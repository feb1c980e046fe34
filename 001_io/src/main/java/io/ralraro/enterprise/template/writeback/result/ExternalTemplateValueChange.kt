/*
 * Describes one requested change to an expression whose value comes from a named source rather
 * than a template default.
 */
package io.ralraro.enterprise.template.writeback.result

import com.fasterxml.jackson.core.JsonPointer

/**
 * suggestedRawValue is the requested value rendered back to text.
 */
data class ExternalTemplateValueChange<N>(val sourceId: String, val resolvedValue: N, val requestedValue: N, val lookupName: String, val pointer: JsonPointer, val suggestedRawValue: String)
