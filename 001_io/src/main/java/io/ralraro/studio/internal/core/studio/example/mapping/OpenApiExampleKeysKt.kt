/*
 * Builds PhysicalTarget keys from a pointer's document path, the pointer itself and an optional
 * entry name.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.NodeMove

/**
 * A move's key uses its source pointer with the move's label as the name.
 */
internal fun NodeMove.keyOf(): PhysicalTarget = from.keyFor(label)

internal fun DocumentPointer.keyFor(name: String? = null): PhysicalTarget =
    PhysicalTarget(document.identity.path, pointer, name)
