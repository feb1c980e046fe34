/*
 * Maps each supported API protocol to its license protocol; HTTP and HTTPS share one value.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.license.core.RalraroProtocol

enum class ApiProtocol(val protocol: RalraroProtocol) {
    HTTP(RalraroProtocol.HTTP),
    HTTPS(RalraroProtocol.HTTP),
    KAFKA(RalraroProtocol.KAFKA),
    GOOGLE_PUB_SUB(RalraroProtocol.PUBSUB)
}
