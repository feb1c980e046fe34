/*
 * Serializable channel summary built from a ChannelDTO, copying its address and the string value
 * of its action.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.api.ChannelDTO
import kotlinx.serialization.Serializable

@Serializable
data class AsyncChannelDTO(
    val operation: String,
    val channel: String,
    val action: String
) {
    constructor(channelDTO: ChannelDTO) : this(
        operation = channelDTO.operationId.takeUnless { it.isNullOrBlank() } ?: channelDTO.channelAddress,
        channel = channelDTO.channelAddress,
        action = channelDTO.action.value
    )
}
