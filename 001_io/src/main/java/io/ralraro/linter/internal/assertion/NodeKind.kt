/*
 * Lists the five shapes a node spec can take; NodeSpec defaults to OBJECT.
 */
package io.ralraro.linter.internal.assertion

internal enum class NodeKind {
    OBJECT,
    LIST,
    MAP,
    PATHS,
    SCHEMA_OR_BOOLEAN
}
