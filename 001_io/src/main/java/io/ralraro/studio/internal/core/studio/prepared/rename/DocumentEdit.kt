/*
 * Describes a change to one document: ranged text edits or a whole-content replacement.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

sealed interface DocumentEdit {
    data class ApplyTextEdits(val edits: List<PlannedTextEdit>) : DocumentEdit
    data class ReplaceContent(val content: String, val expectedSourceFingerprint: String? = null) :
        DocumentEdit
}
