/*
 * Lists three reference-count states: none kept, retained and released.
 */
package io.ralraro.studio.internal.core.studio.events

internal enum class RefCountState {
    NO_REF_COUNT,
    RETAINED,
    RELEASED
}
