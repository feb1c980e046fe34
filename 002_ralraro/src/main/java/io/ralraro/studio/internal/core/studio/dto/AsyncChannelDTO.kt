/*
 * Serializable pair of channel and action strings.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.async.core.api.ChannelDTO
import kotlinx.serialization.Serializable

@Serializable
data class AsyncChannelDTO(
    val channel: String,
    val action: String
) {
    /**
     * Flattens a ChannelDTO, keeping its channelAddress and the action's value string.
     */
    constructor(dto: ChannelDTO) : this(dto.channelAddress, dto.action.value)
}
