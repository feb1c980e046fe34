package io.ralraro.arazzo.internal.openid.discovery

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ralraro.arazzo.internal.client.Outcome
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod
import io.ralraro.arazzo.internal.auth.GrantType
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.URIUtils
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import kotlinx.serialization.SerializationException
import java.net.URI
import java.net.URISyntaxException

internal class OidcEndpointResolver {
    fun discover(
        url: String,
        session: Session,
        clientAuth: ClientAuthenticationMethod,
        grantType: GrantType,
    ): DiscoveryResult {
        val discoveryUri = parseAbsoluteUrl(url)
            ?: return DiscoveryResult.DiscoveryError.ConfigurationFailure(
                "OpenID Connect discovery URL must be an absolute HTTP or HTTPS URL",
            )

        val request = HttpRequest(
            method = "GET",
            path = discoveryUri.rawPath.takeUnless { it.isNullOrBlank() } ?: "/",
            body = NoBodyValue,
            queryParams = URIUtils.parseQuery(discoveryUri.rawQuery),
        )

        // Only the scheme and authority form the base URL; the path and query travel in the
        // request, and `use` closes the derived session afterwards.
        val baseUrl = "${discoveryUri.scheme}://${discoveryUri.rawAuthority}"
        return session.withBaseUrl(baseUrl).use { discoverySession ->
            return when (val outcome = discoverySession.execute(
                request = request,
                name = "IDP (OpenID Connect discovery)",
            )) {
                is Outcome.TransportFailure -> networkFailure(outcome)
                is Outcome.Response -> parseMetadata(outcome.response, clientAuth, grantType)
            }
        }
    }

    private fun parseMetadata(
        response: HttpResponse,
        clientAuth: ClientAuthenticationMethod,
        grantType: GrantType,
    ): DiscoveryResult {
        if (response.status !in 200..299) {
            return DiscoveryResult.DiscoveryError.EndpointFailure(
                statusCode = response.status,
                response = response.body.takeUnless { it === NoBodyValue },
            )
        }

        val metadata = parseJsonObject(response)
            ?: return invalidMetadata("OpenID Connect discovery response did not return a JSON object")

        val tokenEndpoint = (metadata.jsonObject["token_endpoint"] as? StringValue)?.string
            ?.takeUnless(String::isBlank)
            ?: return invalidMetadata("OpenID Connect discovery response is missing a valid token_endpoint")
        // This only validates the token endpoint; the original string, not the parsed URI, is what
        // gets returned.
        parseAbsoluteUrl(tokenEndpoint)
            ?: return invalidMetadata(
                "OpenID Connect discovery token_endpoint must be an absolute HTTP or HTTPS URL",
            )

        val supportedGrantTypes = metadata.readStringList(
            key = "grant_types_supported",
            defaultValue = listOf("authorization_code"),
        ) ?: return invalidMetadata(
            "OpenID Connect grant_types_supported must be an array of strings",
        )
        // The grant type is checked before the auth method, so a provider lacking both reports the
        // unsupported grant type.
        if (grantType.value !in supportedGrantTypes) {
            return DiscoveryResult.DiscoveryError.UnsupportedGrantType(grantType)
        }

        val supportedAuthMethods = metadata.readStringList(
            key = "token_endpoint_auth_methods_supported",
            defaultValue = listOf(ClientAuthenticationMethod.CLIENT_SECRET_BASIC.value),
        ) ?: return invalidMetadata(
            "OpenID Connect token_endpoint_auth_methods_supported must be an array of strings",
        )
        if (clientAuth.value !in supportedAuthMethods) {
            return DiscoveryResult.DiscoveryError.UnsupportedClientAuthentication(clientAuth)
        }

        return DiscoveryResult.Success(tokenEndpoint = tokenEndpoint)
    }

    private fun JSONObjectValue.readStringList(
        key: String,
        defaultValue: List<String>,
    ): List<String>? {
        // An absent key falls back to the default, while a present key that is not an array yields
        // null so the caller reports invalid metadata.
        if (!jsonObject.containsKey(key)) return defaultValue
        val array = jsonObject[key] as? JSONArrayValue ?: return null
        // A non-string item returns null from the whole function, not just the lambda, so one bad
        // entry rejects the entire list.
        return array.list.map { item -> (item as? StringValue)?.string ?: return null }
    }

    private fun parseJsonObject(response: HttpResponse): JSONObjectValue? {
        return when (val body = response.body) {
            is JSONObjectValue -> body
            is StringValue -> {
                try {
                    // A string body is parsed here; valid JSON that is not an object, or
                    // unparsable text, both give null.
                    parsedJsonValue(body.string) as? JSONObjectValue
                } catch (_: ContractException) {
                    null
                } catch (_: SerializationException) {
                    null
                }
            }
            else -> null
        }
    }

    private fun parseAbsoluteUrl(url: String): URI? {
        val uri = try {
            URI(url)
        } catch (_: URISyntaxException) {
            return null
        }

        val scheme = uri.scheme?.lowercase()
        // The scheme is lowercased first, so "HTTPS" is accepted.
        if (scheme == null || scheme !in setOf("http", "https")) return null
        if (uri.host.isNullOrBlank()) return null
        // URLs carrying user info or a fragment are rejected even when the scheme and host are
        // valid.
        if (uri.rawUserInfo != null || uri.rawFragment != null) return null
        return uri
    }

    private fun networkFailure(failure: Outcome.TransportFailure): DiscoveryResult.DiscoveryError.NetworkFailure {
        val cause = failure.exception
        // Other failures expose only the exception class name, not its message.
        val message = if (cause is HttpRequestTimeoutException) {
            "OpenID Connect discovery request timed out"
        } else {
            "OpenID Connect discovery request failed (${cause::class.java.simpleName})"
        }
        return DiscoveryResult.DiscoveryError.NetworkFailure(message, cause)
    }

    private fun invalidMetadata(message: String): DiscoveryResult.DiscoveryError.InvalidMetadata =
        DiscoveryResult.DiscoveryError.InvalidMetadata(message)
}
