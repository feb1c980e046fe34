/*
 * Pairs a file path with a fingerprint string; data-class equality compares both fields.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import java.nio.file.Path

data class DocumentIdentity(
    val path: Path,
    val fingerprint: String,
)
