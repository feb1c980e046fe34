/*
 * Holds the example locations of an OpenAPI source and answers lookups over them by field, by
 * example name and by physical key. Name queries read each location's examples mapping through its
 * own document, skip locations with no examples node, and fold the per-location results with
 * combine into one EditResult. The derived views are built from the location list given at
 * construction, so they stay in step with it.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

import io.ralraro.studio.internal.core.studio.document.edit.NodeMove
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.combine
import io.ralraro.studio.internal.core.studio.document.edit.map

data class OpenApiExampleSourceSurface(
    val locations: List<OpenApiExampleLocation>
) {
    val locationsByKey = locations.groupBy { it.field }
    // Locations without an examples node are keyed by their owner's "examples" entry.
    internal val keys by lazy(LazyThreadSafetyMode.NONE) { locations.map { it.examples?.keyFor() ?: it.owner.keyFor("examples") }.toSet() }

    /**
     * A field with no locations yields an empty list, not null.
     */
    fun locationsFor(field: ExampleField): List<OpenApiExampleLocation> = locationsByKey[field].orEmpty()

    /**
     * Only entries whose label equals the name become bindings, kept in location order and
     * flattened into one list.
     */
    fun examplesNamed(name: String): EditResult<List<NamedExampleBinding>> =
        locations
            .mapNotNull { location ->
                location.examples?.let { pointer ->
                    pointer.document.mappingEntries(pointer).map { entries ->
                        entries.filter { entry -> entry.label == name }.map { entry -> NamedExampleBinding(location, entry) }
                    }
                }
            }
            .combine()
            .map { it.flatten() }

    /**
     * Locations sharing one examples pointer merge under one key, so labels {a, b} and {b, c} give
     * {a, b, c}.
     */
    internal fun namesByKey(): EditResult<Map<PhysicalTarget, Set<String>>> =
        locations
            .mapNotNull { location ->
                location.examples
                    ?.let { pointer ->
                        pointer
                            .document
                            .mappingEntries(pointer)
                            .map { pointer.keyFor() to it.map(NodeMove::label).toSet() }
                    }
            }
            .combine()
            .map { entries ->
                entries
                    .groupBy({ it.first }, { it.second })
                    .mapValues { (_, sets) -> sets.flatten().toSet() }
            }
}
