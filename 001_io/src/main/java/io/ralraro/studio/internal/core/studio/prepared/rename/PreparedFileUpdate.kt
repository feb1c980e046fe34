/*
 * Pairs one planned rename file update with the document edit that applies it.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.dto.RenameFileUpdate

data class PreparedFileUpdate(
    val update: RenameFileUpdate,
    val mutation: DocumentEdit,
)
