/*
 * Sizes text report columns so each fits its longest cell or header, with a padding format string.
 */
package io.ralraro.grpc.coverage

import kotlin.math.max

data class TextReportColumn(
    val name: String,
    val maxSizeOfRowInThisColumn: Int
) {
    // Left-aligned format padded to the column width
    val format: String = "%-${maxSizeOfRowInThisColumn}s"

    companion object {
        fun List<TextReportColumn>.findFormat(name: String): String {
            return this.first { it.name == name }.format
        }

        /**
         * Width is the larger of the longest cell (0 if missing) and the name, plus 2; cells
         * "ab","abcde" under "id" give 7.
         */
        fun computeColumns(rows: List<Map<String, List<String>>>, names: List<String>): List<TextReportColumn> {
            return names.map { name ->
                TextReportColumn(
                    name,
                    max(rows.maxOfOrNull { row -> row.getOrDefault(name, emptyList()).maxOfOrNull { it.length } ?: 0 } ?: 0, name.length) + 2
                )
            }
        }
    }
}
