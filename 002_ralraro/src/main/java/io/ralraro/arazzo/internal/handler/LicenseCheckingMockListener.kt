/*
 * Calls LicenseResolver.utilize in MOCK mode on every HTTP mock response and every Kafka mock
 * event, whatever the event contains.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.internal.license.ExecutionMode2
import io.ralraro.arazzo.internal.license.utilize
import io.ralraro.kafka.mock.KafkaMockEvent
import io.ralraro.license.core.LicenseResolver
import io.ralraro.stub.listener.MockEvent

class LicenseCheckingMockListener : MockEventListenerSet {
    override fun onRespond(data: MockEvent) {
        LicenseResolver.utilize(ExecutionMode2.MOCK)
    }

    override fun onEvent(event: KafkaMockEvent) {
        LicenseResolver.utilize(ExecutionMode2.MOCK)
    }
}
