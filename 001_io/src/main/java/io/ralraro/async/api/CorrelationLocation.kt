package io.ralraro.async.api

import io.ralraro.async.internal.messages.CorrelationSource

enum class CorrelationLocation {
    HEADER,
    PAYLOAD;

    companion object {
        /**
         * The when is exhaustive, so a new CorrelationSource constant fails to compile until it
         * is mapped here.
         */
        fun from(correlationLocationType: CorrelationSource): CorrelationLocation = when (correlationLocationType) {
            CorrelationSource.HEADER -> HEADER
            CorrelationSource.PAYLOAD -> PAYLOAD
        }
    }
}
