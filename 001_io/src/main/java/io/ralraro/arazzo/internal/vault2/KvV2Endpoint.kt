/*
 * Builds KV version 2 paths with data between mount and path, e.g. mount secret, path app gives
 * /v1/secret/data/app.
 */
package io.ralraro.arazzo.internal.vault2

import io.ralraro.core.value.JSONObjectValue

internal object KvV2Endpoint : VaultEndpoint {
    override fun buildPath(mount: String, path: String): String =
        "/v1/$mount/data/$path"

    // The secret payload is nested under data.data.
    override fun extractData(response: JSONObjectValue): JSONObjectValue? =
        (response.jsonObject["data"] as? JSONObjectValue)
            ?.jsonObject?.get("data") as? JSONObjectValue
}
