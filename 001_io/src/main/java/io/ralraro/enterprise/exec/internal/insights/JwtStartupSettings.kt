/*
 * Value holder: a JWKS URI per issuer key, an audience, and claim-match JSON values.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import java.net.URI

data class JwtStartupSettings(
    val issuerJwksUrls: Map<String, URI>,
    val audience: String,
    val claimMatches: Map<String, JsonNode>,
)
