/*
 * Names where a correlation value is located, header or payload, and maps the internal
 * CorrelationLocationType onto these one to one.
 */
package io.ralraro.async.core.api

import io.ralraro.async.core.internal.correlation.CorrelationLocationType

enum class CorrelationLocation {
    HEADER,
    PAYLOAD,
    ;

    companion object {
        fun from(correlationLocationType: CorrelationLocationType): CorrelationLocation {
            return when (correlationLocationType) {
                CorrelationLocationType.HEADER -> HEADER
                CorrelationLocationType.PAYLOAD -> PAYLOAD
            }
        }
    }
}
