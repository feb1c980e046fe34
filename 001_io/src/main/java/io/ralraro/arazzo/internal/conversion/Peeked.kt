/*
 * Boxes a peeked value so a stored null element differs from no peek.
 */
package io.ralraro.arazzo.internal.conversion

internal data class Peeked<T>(val value: T)
