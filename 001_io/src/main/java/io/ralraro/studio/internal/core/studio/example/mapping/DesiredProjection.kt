package io.ralraro.studio.internal.core.studio.example.mapping

/**
 * Each example field maps to one action: set, remove or ignore.
 */
data class DesiredProjection(val values: Map<ExampleField, KeyAction>)
