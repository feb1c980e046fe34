package io.ralraro.studio.internal.core.studio.example.mapping

import com.fasterxml.jackson.core.JsonPointer
import java.nio.file.Path

/**
 * A pointer within one document file. key is optional.
 */
internal data class PhysicalTarget(
    val document: Path,
    val pointer: JsonPointer,
    val key: String?,
)
