package io.ralraro.async.api

import io.ralraro.async.internal.messages.CorrelationLocation2

enum class CorrelationLocation {
    HEADER,
    PAYLOAD;

    companion object {
        /**
         * The when is exhaustive, so a new CorrelationLocation2 constant fails to compile until it
         * is mapped here.
         */
        fun from(correlationLocationType: CorrelationLocation2): CorrelationLocation = when (correlationLocationType) {
            CorrelationLocation2.HEADER -> HEADER
            CorrelationLocation2.PAYLOAD -> PAYLOAD
        }
    }
}
