/*
 * Serializable enum marking an example as either external or inline.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ExampleOriginDto {
    EXTERNAL, INLINE,
}
