/*
 * Sealed choice between looking up by value or by a logical string key.
 */
package io.ralraro.studio.internal.core.studio.document.edit

sealed interface LookupKey {
    data object ByValue : LookupKey
    data class Logical(val key: String) : LookupKey
}
