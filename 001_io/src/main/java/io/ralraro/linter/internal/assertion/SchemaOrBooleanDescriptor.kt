/*
 * A singleton type hint whose toString returns its own name, so it prints readably.
 */
package io.ralraro.linter.internal.assertion

internal data object SchemaOrBooleanDescriptor : TypeHint {
    override fun toString(): String = "SchemaOrBooleanDescriptor"
}
