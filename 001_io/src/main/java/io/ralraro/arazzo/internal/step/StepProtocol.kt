package io.ralraro.arazzo.internal.step

import io.ralraro.license.core.RalraroProtocol

enum class StepProtocol(val protocol: RalraroProtocol) {
    HTTP(RalraroProtocol.HTTP),
    /**
     * HTTPS maps to the same RalraroProtocol as HTTP.
     */
    HTTPS(RalraroProtocol.HTTP),
    GRPC(RalraroProtocol.GRPC),
    KAFKA(RalraroProtocol.KAFKA),
    GOOGLE_PUB_SUB(RalraroProtocol.PUBSUB),
}
