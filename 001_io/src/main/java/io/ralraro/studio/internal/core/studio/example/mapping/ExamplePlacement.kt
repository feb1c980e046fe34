/*
 * Tells whether an example sits directly on its owner or under a content entry keyed by media
 * type.
 */
package io.ralraro.studio.internal.core.studio.example.mapping

sealed interface ExamplePlacement {
    data object Direct : ExamplePlacement {
        override fun toString(): String = "Direct"
    }

    data class Content(val mediaType: String) : ExamplePlacement {
        override fun toString(): String = "Content(mediaType=$mediaType)"
    }
}
