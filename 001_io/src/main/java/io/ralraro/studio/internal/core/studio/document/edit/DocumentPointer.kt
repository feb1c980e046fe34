/*
 * Couples a source document with a Jackson JSON Pointer addressing a node inside it.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import com.fasterxml.jackson.core.JsonPointer

class DocumentPointer(
    val document: SourceDocument,
    val pointer: JsonPointer,
)
