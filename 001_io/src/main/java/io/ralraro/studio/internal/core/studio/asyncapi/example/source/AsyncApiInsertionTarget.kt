/*
 * Locates where an example belongs: inside the existing examples sequence, or under a key of the
 * mapping.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer

data class AsyncApiInsertionTarget(
    val sequence: DocumentPointer?,
    val mapping: DocumentPointer,
    val key: String,
) {
    /**
     * The sequence wins when present; otherwise the mapping pointer is suffixed with the key.
     */
    val target: ExampleKey
        get() = sequence?.let(ExampleKey::fromNode)
            ?: ExampleKey.fromNodeWithSuffix(mapping, key)
}
