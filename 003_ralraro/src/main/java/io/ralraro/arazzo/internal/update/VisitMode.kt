/*
 * Chooses whether ValuePathFlattener records only scalar values (PRIMITIVE) or every visited node
 * (ALL).
 */
package io.ralraro.arazzo.internal.update

internal enum class VisitMode {
    PRIMITIVE,
    ALL
}
