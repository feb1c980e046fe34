/*
 * Pairs an offset with start and end pointers; endView reads the end pointer's document.
 */
package io.ralraro.studio.internal.core.studio.document.edit

class MutationRange internal constructor(
    internal val offset: Int,
    internal val start: DocumentPointer,
    internal val end: DocumentPointer,
) {
    internal val endView: SourceDocument get() = end.document
}
