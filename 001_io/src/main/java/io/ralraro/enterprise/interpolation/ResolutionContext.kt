/*
 * Holds the file path and JSON Pointer of a value being resolved, and turns a text range into a
 * SourceLocation.
 */
package io.ralraro.enterprise.interpolation

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.core.Offset
import io.ralraro.core.SourceLocation
import io.ralraro.enterprise.template.TextRange

internal data class ResolutionContext(
    val filePath: String,
    val pointer: JsonPointer
) {
    /**
     * Strips only the leading slash, so "/a/b" becomes "a/b".
     */
    val pointerPath: String
        get() = pointer.toString().removePrefix("/")

    /**
     * A null range gives a null Offset.
     */
    fun toSourceLocation(range: TextRange?): SourceLocation = SourceLocation(
        filePath,
        0,
        0,
        pointer.toString(),
        range?.let { Offset(it.start, it.end) }
    )
}
