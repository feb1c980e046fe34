/*
 * Extends Iterator with one-element lookahead and draining into a list.
 */
package io.ralraro.arazzo.internal.path

interface Peekable<T : Any> : Iterator<T> {
    fun peek(): T
    fun toList(): List<T>
}
