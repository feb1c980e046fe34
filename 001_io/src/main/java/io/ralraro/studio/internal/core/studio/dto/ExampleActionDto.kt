/*
 * Serializable enumeration of nine action values, encoded by their constant names.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ExampleActionDto {
    VIEW, VALIDATE, UPDATE, DELETE, RENAME, FIX, PARTIALIZE, IMPORT, EXPORT
}
