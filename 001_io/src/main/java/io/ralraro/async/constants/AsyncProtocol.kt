package io.ralraro.async.constants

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
}
