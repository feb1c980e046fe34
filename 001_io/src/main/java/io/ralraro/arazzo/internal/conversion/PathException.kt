/*
 * Base type for path failures; it extends IllegalStateException, so handlers for either type catch
 * it.
 */
package io.ralraro.arazzo.internal.conversion

open class PathException(message: String) : IllegalStateException(message)
