/*
 * Serializable record of an example, with its origin, display location, actions and issues listed
 * per action.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.core.Issue
import kotlinx.serialization.Serializable

/**
 * Actions and reasons default to empty, so serialized input may omit them.
 */
@Serializable
data class ExampleDescriptorDto(
    val id: String,
    val name: String,
    val origin: ExampleOriginDto,
    val displayLocation: String,
    val actions: Set<ExampleActionDto> = emptySet(),
    val reasons: Map<ExampleActionDto, List<Issue>> = emptyMap(),
)
