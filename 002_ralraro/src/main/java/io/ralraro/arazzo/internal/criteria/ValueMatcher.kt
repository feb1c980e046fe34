/*
 * Converts and normalizes values, turns them into predicates, describes itself, and yields an
 * inverse matcher.
 */
package io.ralraro.arazzo.internal.criteria

interface ValueMatcher<T : Any> {
    fun convert(value: T): T
    fun normalize(value: T): T = value
    fun toPredicate(value: T): (Any?) -> Boolean
    fun describe(): String
    fun inverse(): ValueMatcher<T>
}
