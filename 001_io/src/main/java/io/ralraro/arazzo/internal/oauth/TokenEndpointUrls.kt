/*
 * Parses an OAuth2 token endpoint string and checks it, turning every rejection, syntax errors
 * included, into an IllegalArgumentException so callers handle one exception type.
 */
package io.ralraro.arazzo.internal.oauth

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

internal object TokenEndpointUrls {
    fun parseTokenUrl(value: String): URI {
        val tokenUrl =
            try {
                URI(value)
            } catch (e: URISyntaxException) {
                throw IllegalArgumentException("OAuth2 token URL is invalid", e)
            }
        require(tokenUrl.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") && !tokenUrl.host.isNullOrBlank()) {
            "OAuth2 token URL must be an absolute HTTP or HTTPS URL"
        }
        require(tokenUrl.rawUserInfo == null && tokenUrl.rawFragment == null) {
            "OAuth2 token URL must not include user information or a fragment"
        }
        return tokenUrl
    }
}
