package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

/** Answer to a content save: the saved file's size and change time. */
@Serializable
data class ContentSaveResponse(val metadata: FileMetadata)
