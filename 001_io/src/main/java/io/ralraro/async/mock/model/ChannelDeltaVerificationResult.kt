package io.ralraro.async.mock.model

/** Outcome of verifying one channel: messages seen since the snapshot against those expected. */
data class ChannelDeltaVerificationResult(
    val success: Boolean,
    val channel: String,
    val expectedDeltaCount: Int,
    val actualDeltaCount: Int,
    val errors: List<String> = emptyList(),
)
