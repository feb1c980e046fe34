/*
 * Models a config edit's outcome: no change, refused with a message, or a new loader with its
 * planned content changes.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.studio.internal.core.studio.dto.PlannedContentChange

sealed interface ConfigChange {
    data object Unchanged : ConfigChange
    data class Blocked(val message: String) : ConfigChange
    data class Updated(
        val modifier: ConfigLoader,
        val changes: List<PlannedContentChange>
    ) : ConfigChange
}
