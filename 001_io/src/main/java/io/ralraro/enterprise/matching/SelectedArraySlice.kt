/*
 * Holds the array items chosen by a slice and turns matcher failures into messages that name the
 * slice. describeSlice yields text only when both key and requestedSize are set. The public
 * methods use plain array wording when it is null and otherwise prefix their message with it.
 */
package io.ralraro.enterprise.matching

data class SelectedArraySlice(
    val items: List<ArrayItem>,
    val key: String? = null,
    val requestedSize: Int? = null,
) {
    private fun describeSlice(): String? {
        if (key == null || requestedSize == null) {
            return null
        }

        // Only the keys inFirst and inLast are known; any other key throws IllegalStateException,
        // so no message is built.
        val sliceDescription = when (key) {
            "inFirst" -> "the first $requestedSize array items"
            "inLast" -> "the last $requestedSize array items"
            else -> error("Unknown array slice key $key")
        }

        val actualRange = when {
            items.isEmpty() -> "the selected slice is empty"
            else -> {
                val label = when {
                    // Fewer items than requested means the slice was cut short: with inFirst, size
                    // 5 and items at indices 0..2, the text is "the first 5 array items (effective
                    // indices 0..2)".
                    items.size < requestedSize -> "effective indices"
                    else -> "indices"
                }
                "$label ${items.first().payloadIndex}..${items.last().payloadIndex}"
            }
        }

        return "$sliceDescription ($actualRange)"
    }

    fun prefixDescription(text: String): String {
        val sliceDescription = describeSlice() ?: return text
        // Lowercases only the first character so the message reads as the tail of the Within
        // sentence.
        val normalized = text.replaceFirstChar { character -> character.lowercase() }
        return "Within $sliceDescription, $normalized"
    }

    fun describeSliceItemFailure(matcher: String, index: Int): String {
        return when (describeSlice()) {
            null -> "The matcher expected array item [$index] to match $matcher, but the array contains only ${items.size.itemsText()}."
            else -> prefixDescription("The matcher expected the item at slice index $index to match $matcher, but the selected slice contains only ${items.size.itemsText()}.")
        }
    }

    fun describeItemFailure(matcher: String, index: Int, arrayIndex: Int): String {
        return when (describeSlice()) {
            null -> "The matcher expected array item [$index] to match $matcher, but it did not."
            else -> prefixDescription("The matcher expected the item at slice index $index (array index $arrayIndex) to match $matcher, but it did not.")
        }
    }
}
