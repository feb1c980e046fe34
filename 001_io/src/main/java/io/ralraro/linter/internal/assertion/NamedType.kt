/*
 * Wraps a type name as a TypeHint, usable among NodeSpec property hints.
 */
package io.ralraro.linter.internal.assertion

internal data class NamedType(val type: String) : TypeHint
