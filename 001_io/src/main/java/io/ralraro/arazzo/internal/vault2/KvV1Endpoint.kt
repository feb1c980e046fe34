/*
 * Builds KV version 1 secret paths and reads the payload from the response's top-level data
 * object.
 */
package io.ralraro.arazzo.internal.vault2

import io.ralraro.core.value.JSONObjectValue

internal object KvV1Endpoint : VaultEndpoint {
    override fun buildPath(mount: String, path: String): String =
        "/v1/$mount/$path"

    override fun extractData(response: JSONObjectValue): JSONObjectValue? =
        response.jsonObject["data"] as? JSONObjectValue
}
