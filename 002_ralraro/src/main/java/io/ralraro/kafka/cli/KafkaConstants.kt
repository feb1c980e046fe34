/*
 * Holds the protocol name used to tag the Kafka CLI commands with their category.
 */
package io.ralraro.kafka.cli

object KafkaConstants {
    const val PROTOCOL_NAME: String = "Kafka"
}
