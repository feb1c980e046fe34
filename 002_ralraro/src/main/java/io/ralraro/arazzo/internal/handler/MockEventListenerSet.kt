/*
 * Lets one listener receive both Kafka and HTTP mock events.
 */
package io.ralraro.arazzo.internal.handler

import io.ralraro.kafka.mock.KafkaMockListener
import io.ralraro.stub.listener.MockEventListener

interface MockEventListenerSet: KafkaMockListener, MockEventListener
