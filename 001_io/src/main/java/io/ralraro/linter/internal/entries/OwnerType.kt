/*
 * Marks whether a parameter entry's owner is a path item or an operation.
 */
package io.ralraro.linter.internal.entries

internal enum class OwnerType {
    PATH_ITEM,
    OPERATION
}
