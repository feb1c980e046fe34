/*
 * A reference lookup's outcome: a value that may be null, a missing path, or an invalid one.
 */
package io.ralraro.arazzo.internal.condition

sealed interface Resolution {
    data class Resolved(val value: Any?) : Resolution
    data class Missing(val path: String) : Resolution
    data class Invalid(val path: String, val message: String) : Resolution
}
