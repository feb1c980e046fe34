/*
 * Pairs one contributor's planned changes with its findings; both lists default to empty.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.studio.internal.core.studio.dto.RenameFinding

data class RenameContribution<T>(
    val changes: List<T> = emptyList(),
    val findings: List<RenameFinding> = emptyList(),
)
