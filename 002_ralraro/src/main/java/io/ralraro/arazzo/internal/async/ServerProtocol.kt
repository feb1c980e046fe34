/*
 * Names the supported server protocols: HTTP, HTTPS, Kafka and Google Pub/Sub.
 */
package io.ralraro.arazzo.internal.async

enum class ServerProtocol {
    HTTP, HTTPS, KAFKA, GOOGLE_PUB_SUB
}
