/*
 * Abstracts how each KV version builds request paths and unwraps response payloads.
 */
package io.ralraro.arazzo.internal.vault2

import io.ralraro.core.value.JSONObjectValue

interface VaultEndpoint {
    fun buildPath(mount: String, path: String): String
    fun extractData(response: JSONObjectValue): JSONObjectValue?
}
