/*
 * Builds one JWK provider per issuer key from its JWKS URI, routing each through the proxy the
 * shared selector picks for that URI and wrapping it in NetworkErrorMappingJwkProvider.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import com.auth0.jwk.JwkProviderBuilder
import io.ralraro.commons.net.proxySelector
import java.net.URI

internal const val JWKS_UNAVAILABLE_CODE = "JWKS_UNAVAILABLE"

internal object JwksProviders {
fun createJwkProviders(issuerJwksUrls: Map<String, URI>): Map<String, JwkProvider> =
    issuerJwksUrls.mapValues { (_, jwksUri) ->
        val proxy = proxySelector().select(jwksUri).single()
        val jwkProvider = JwkProviderBuilder(jwksUri.toURL())
            .proxied(proxy)
            .build()
        NetworkErrorMappingJwkProvider(jwkProvider)
    }
}
