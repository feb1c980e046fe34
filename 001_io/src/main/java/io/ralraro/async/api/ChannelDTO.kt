/*
 * Carries a channel's topic, optional operation id and action; channelAddress returns topic.
 */
package io.ralraro.async.api

data class ChannelDTO(
    val topic: String,
    val operationId: String?,
    val action: AsyncActionType
) {
    val channelAddress: String get() = topic
}
