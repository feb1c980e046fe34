/*
 * Tells the walker how to derive a child property's type name.
 */
package io.ralraro.linter.internal.assertion

internal sealed interface TypeHint
