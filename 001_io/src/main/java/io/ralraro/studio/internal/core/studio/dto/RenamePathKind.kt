/*
 * Serializable flag for whether a path change targets a file or directory.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
enum class RenamePathKind { FILE, DIRECTORY }
