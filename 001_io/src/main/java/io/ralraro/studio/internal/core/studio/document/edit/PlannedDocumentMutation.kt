/*
 * Full replacement source for one path, plus the fingerprint expected of its current source.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import java.nio.file.Path

data class PlannedDocumentMutation(
    val identity: Path,
    val expectedFingerprint: String,
    val source: String
)
