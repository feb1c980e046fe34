/*
 * Holds a specification source entry with an optional, nullable filter string.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.SpecificationSourceEntry

internal data class WatchState(
    val entry: SpecificationSourceEntry,
    val filter: String?
)
