/*
 * Kind tag for operation entries; OperationEntry uses PATH unless another kind is given.
 */
package io.ralraro.linter.internal.entries

internal enum class EntryKind {
    PATH,
    WEBHOOK,
}
