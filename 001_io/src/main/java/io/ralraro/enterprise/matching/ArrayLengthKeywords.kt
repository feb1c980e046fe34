/*
 * Keeps the three array length keyword names in one shared list, and formats a count with its
 * noun.
 */
package io.ralraro.enterprise.matching

private const val minLengthKey = "minLength"
private const val maxLengthKey = "maxLength"
private const val lengthKey = "length"
private val lengthKeys = listOf(minLengthKey, maxLengthKey, lengthKey)

internal val getLengthKeys: List<String>
    get() = lengthKeys

private fun pluralize(count: Int): String {
    // The noun is singular only for one: 1 gives "1 item", while 0 gives "0 items".
    return "$count ${if (count == 1) "item" else "items"}"
}

internal fun formatCount(count: Int): String {
    return pluralize(count)
}
