/*
 * Plans replacing a half-open offset range with new text, recording the text expected there.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

data class PlannedTextEdit(
    val startOffset: Int,
    val endOffsetExclusive: Int,
    val expectedText: String,
    val replacementText: String,
)
