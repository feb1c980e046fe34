package io.ralraro.async.constants

import io.ralraro.license.core.RalraroProtocol

/**
 * The messaging protocols of AsyncAPI servers, by the name an AsyncAPI document gives them
 * (the server's `protocol` and the binding keys).
 */
enum class AsyncProtocol(val value: String) {
    KAFKA_PROTOCOL("kafka"),
    AMQP_PROTOCOL("amqp"),
    MQTT_PROTOCOL("mqtt"),
    JMS_PROTOCOL("jms"),
    SQS_PROTOCOL("sqs"),
    SNS_PROTOCOL("sns"),
    EVENTBRIDGE_PROTOCOL("eventbridge"),
    GOOGLE_PUBSUB_PROTOCOL("googlepubsub"),
    IBMMQ_PROTOCOL("ibmmq"),
    WS_PROTOCOL("ws"),
    ;

    /** The protocol a licence is checked for. */
    val licenseProtocol: RalraroProtocol
        get() = when (this) {
            KAFKA_PROTOCOL -> RalraroProtocol.KAFKA
            AMQP_PROTOCOL -> RalraroProtocol.AMQP
            MQTT_PROTOCOL -> RalraroProtocol.MQTT
            JMS_PROTOCOL -> RalraroProtocol.JMS
            SQS_PROTOCOL -> RalraroProtocol.SQS
            SNS_PROTOCOL -> RalraroProtocol.SNS
            EVENTBRIDGE_PROTOCOL -> RalraroProtocol.EVENTBRIDGE
            GOOGLE_PUBSUB_PROTOCOL -> RalraroProtocol.PUBSUB
            IBMMQ_PROTOCOL -> RalraroProtocol.IBMMQ
            WS_PROTOCOL -> RalraroProtocol.WEBSOCKET
        }
}
