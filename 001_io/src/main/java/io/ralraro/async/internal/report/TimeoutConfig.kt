package io.ralraro.async.internal.report

// Each value falls back to 0 when its system property is missing or not a number.
data class TimeoutConfig(
    val messageWaitTimeout: Long = runCatching { System.getProperty("RALRARO_ASYNC_REPLY_TIMEOUT").toLong() }
        .getOrDefault(0),
    val timeToWaitForSubscriberToBeReady: Long =
        runCatching { System.getProperty("RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").toLong() }
            .getOrDefault(0),
)
