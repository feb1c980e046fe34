package io.ralraro.async.core.api

/**
 * Action is already resolved for the execution mode in use.
 */
data class ChannelDTO(
    val channelAddress: String,
    val operationId: String?,
    val action: AsyncActionType
)
