/*
 * Holds the Kafka protocol name and a seek-to-beginning property name as shared constants.
 */
package io.ralraro.kafka.constants

const val KAFKA_PROTOCOL = "kafka"
const val SEEK_TO_BEGINNING = "RALRARO_KAFKA_SEEK_TO_BEGINNING"
