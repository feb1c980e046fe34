package io.ralraro.linter.internal.location

/**
 * A 1-based line and column inside a YAML or JSON file.
 */
data class LineColumn(val line: Int, val column: Int)
