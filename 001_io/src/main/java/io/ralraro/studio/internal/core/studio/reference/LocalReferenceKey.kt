package io.ralraro.studio.internal.core.studio.reference

import com.fasterxml.jackson.core.JsonPointer

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer

import java.nio.file.Path

/**
 * Equality on document path plus pointer makes this usable as a graph key.
 */
internal data class LocalReferenceKey(
    val document: Path,
    val pointer: JsonPointer
) {
    constructor(nodePointer: DocumentPointer) : this(nodePointer.document.identity.path, nodePointer.pointer)
}
