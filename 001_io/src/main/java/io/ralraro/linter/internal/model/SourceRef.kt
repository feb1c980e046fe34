/*
 * Wraps one absolute reference; path and filePath both return it unchanged.
 */
package io.ralraro.linter.internal.model

data class SourceRef(val absoluteRef: String) {
    val path: String
        get() = absoluteRef

    val filePath: String
        get() = absoluteRef
}
