package io.ralraro.studio.internal.core.studio.dto.spec

import kotlinx.serialization.Serializable

/** A workspace file as the editor holds it: its path and its (possibly unsaved) content. */
@Serializable
data class UpdatedSpecification(val path: String, val content: String)
