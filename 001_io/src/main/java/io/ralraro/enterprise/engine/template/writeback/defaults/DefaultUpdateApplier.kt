package io.ralraro.enterprise.engine.template.writeback.defaults

import io.ralraro.enterprise.template.TextRange

internal object DefaultUpdateApplier {
    internal class RangeStartComparator: Comparator<InterpolatedDefaultUpdate> {
        override fun compare(a: InterpolatedDefaultUpdate, b: InterpolatedDefaultUpdate): Int {
            // Arguments are swapped, so updates sort by descending start offset.
            return compareValues(b.range.readStart(), a.range.readStart())
        }
    }

    /**
     * Range must lie within text. Example: "abcdef" with range 2..3 and "X" gives "abXef".
     */
    fun spliceRange(text: String, range: TextRange, replacement: String): String {
        val prefix = text.substring(startIndex = 0, endIndex = range.readStart())
        /*
        The `end` index of the range is inclusive, so the remaining text starts one past it.
         */
        val suffix = text.substring(startIndex = range.readEnd() + 1)
        return prefix + replacement + suffix
    }

    fun applyUpdates(text: String, updates: List<InterpolatedDefaultUpdate>): String {
        if (updates.isEmpty()) return text

        // Applied from the last range backwards so earlier offsets stay valid.
        return updates
            .sortedWith(RangeStartComparator())
            .fold(text) { currentText, update -> spliceRange(currentText, update.range, update.updatedDefault) }
    }
}
