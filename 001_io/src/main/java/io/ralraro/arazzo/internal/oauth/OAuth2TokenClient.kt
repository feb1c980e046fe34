/*
 * Sends an OAuth2 token request and classifies the reply. fetchToken parses the token URL and
 * validates the request config. It then opens a session based at the endpoint's scheme and
 * authority and posts a form-encoded body. That body combines the grant's parameters, the scope
 * and the credentials required by the client authentication method. A reply succeeds only with a
 * 2xx status, a JSON object body and non-blank string access_token and token_type. Config, HTTP,
 * body and transport problems are each returned as a distinct TokenResponse.ResponseFailure.
 */
package io.ralraro.arazzo.internal.oauth

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.client.Outcome
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NoBodyValue
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.URIUtils
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import kotlinx.serialization.SerializationException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64

internal class OAuth2TokenClient {
    /**
     * URL parsing runs before validation, so an unparsable token URL is reported ahead of any
     * credential problem.
     */
    fun fetchToken(request: TokenRequestConfig, session: Session): TokenResponse {
        val tokenUri = try {
            TokenEndpointUrls.parseTokenUrl(request.tokenUrl)
        } catch (error: IllegalArgumentException) {
            return TokenResponse.ResponseFailure.InvalidConfig(
                error.message ?: "OAuth2 token URL is invalid"
            )
        }
        validateRequest(request)?.let { return it }

        // Only scheme and authority form the base URL; the path and query are added by
        // buildHttpRequest. For a URL with path /oauth/token and query a=1, the request goes to
        // path /oauth/token with query parameters {a=1}. `use` closes the derived session after
        // the call.
        return session
            .withBaseUrl("${tokenUri.scheme}://${tokenUri.rawAuthority}")
            .use { clientSession ->
                when (val tokenOutcome = clientSession.execute(buildHttpRequest(request, tokenUri), name = "IDP (OAuth2)")) {
                    is Outcome.TransportFailure -> transportErrorResult(tokenOutcome)
                    is Outcome.Response -> parseTokenResponse(tokenOutcome.response)
                }
            }
    }

    /**
     * Checks run in a fixed order and the first failure is returned; null means the request may be
     * sent.
     */
    private fun validateRequest(request: TokenRequestConfig): TokenResponse.ResponseFailure? {
        // This is the only case where the client ID may be absent. If one is present, it must
        // still be non-blank.
        val jwtBearerWithoutClientId = request.clientAuthentication == ClientAuthenticationMethod.NONE &&
            request.grant is TokenRequest.JwtBearer
        if (!jwtBearerWithoutClientId && request.clientId.isNullOrBlank()) {
            return TokenResponse.ResponseFailure.InvalidConfig("OAuth2 client ID must not be blank")
        }

        if (jwtBearerWithoutClientId && request.clientId?.isBlank() == true) {
            return TokenResponse.ResponseFailure.InvalidConfig("OAuth2 client ID must not be blank when configured")
        }

        if (request.clientAuthentication.usesClientSecret() && request.clientSecret.isNullOrBlank()) {
            return TokenResponse.ResponseFailure.InvalidConfig(
                "OAuth2 client secret must not be blank for '${request.clientAuthentication.value}'"
            )
        }

        // For private_key_jwt the signed client assertion must already be set on the config, so
        // the caller has to sign before calling fetchToken.
        if (request.clientAuthentication.usesPrivateKey() && request.clientAssertion.isNullOrBlank()) {
            return TokenResponse.ResponseFailure.InvalidConfig(
                "OAuth2 client assertion must not be blank for '${request.clientAuthentication.value}'"
            )
        }

        if (request.grant is TokenRequest.Password) {
            if (request.grant.username.isBlank()) {
                return TokenResponse.ResponseFailure.InvalidConfig("OAuth2 username must not be blank for the password grant")
            }
            if (request.grant.password.isBlank()) {
                return TokenResponse.ResponseFailure.InvalidConfig("OAuth2 password must not be blank for the password grant")
            }
        }

        if (request.grant is TokenRequest.JwtBearer && request.grant.assertion.isBlank()) {
            return TokenResponse.ResponseFailure.InvalidConfig("OAuth2 JWT Bearer grant assertion must not be blank")
        }

        return null
    }

    private fun buildHttpRequest(request: TokenRequestConfig, tokenUri: URI): HttpRequest {
        // Linked maps keep insertion order, so the body lists grant parameters, then scope, then
        // client credentials.
        val params = linkedMapOf<String, String>()
        params.putAll(request.grant.formParams())
        request.scope?.let { params["scope"] = it }
        val headers = linkedMapOf("Content-Type" to "application/x-www-form-urlencoded")
        when (request.clientAuthentication) {
            // With basic authentication the client ID and secret travel only in the Authorization
            // header, never in the body.
            ClientAuthenticationMethod.CLIENT_SECRET_BASIC -> {
                headers["Authorization"] = basicAuthHeader(request)
            }
            ClientAuthenticationMethod.CLIENT_SECRET_POST -> {
                // validateRequest has already rejected a null or blank client ID for every method
                // other than NONE, so this requireNotNull passes.
                params["client_id"] = requireNotNull(request.clientId)
                params["client_secret"] = requireNotNull(request.clientSecret)
            }
            ClientAuthenticationMethod.NONE -> {
                // A public client sends client_id only when one was configured.
                request.clientId?.let { params["client_id"] = it }
            }
            ClientAuthenticationMethod.PRIVATE_KEY_JWT -> {
                params["client_id"] = requireNotNull(request.clientId)
                params["client_assertion_type"] = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer"
                params["client_assertion"] = requireNotNull(request.clientAssertion)
            }
        }

        return HttpRequest(
            method = "POST",
            path = tokenUri.rawPath.ifBlank { "/" },
            headers = headers,
            body = StringValue(formEncode(params)),
            queryParams = URIUtils.parseQuery(tokenUri.rawQuery),
        )
    }

    private fun basicAuthHeader(request: TokenRequestConfig): String {
        // Each part is URL-encoded before joining, so a colon inside either part cannot be
        // mistaken for the separator. For ID "a b" and secret "s:1", the joined string is
        // "a+b:s%3A1", which is then Base64-encoded.
        val credentials = "${requireNotNull(request.clientId).urlEncode()}:${requireNotNull(request.clientSecret).urlEncode()}"
        val encoded = Base64.getEncoder()
            .encodeToString(credentials.toByteArray(StandardCharsets.UTF_8))
        return "Basic $encoded"
    }

    private fun formEncode(params: Map<String, String>): String =
        params.entries.joinToString("&") { "${it.key.urlEncode()}=${it.value.urlEncode()}" }

    private fun String.urlEncode(): String =
        URLEncoder.encode(this, StandardCharsets.UTF_8)

    private fun parseTokenResponse(response: HttpResponse): TokenResponse {
        // Any non-2xx status is an HttpError. The body is kept unless it is the NoBodyValue
        // singleton, which is checked by identity.
        if (response.status !in 200..299) {
            return TokenResponse.ResponseFailure.HttpError(
                statusCode = response.status,
                responseBody = response.body.takeUnless { it === NoBodyValue },
            )
        }

        val body = parseJsonObjectBody(response) ?: return TokenResponse.ResponseFailure.InvalidResponse(
            "OAuth2 token endpoint did not return a JSON object"
        )

        // A non-string access_token, for example a number, counts as missing.
        val accessToken = (body.jsonObject["access_token"] as? StringValue)?.string
        if (accessToken.isNullOrBlank()) {
            return TokenResponse.ResponseFailure.InvalidResponse(
                "OAuth2 token response is missing a valid access_token"
            )
        }

        val tokenType = (body.jsonObject["token_type"] as? StringValue)?.string
        if (tokenType.isNullOrBlank()) {
            return TokenResponse.ResponseFailure.InvalidResponse(
                "OAuth2 token response is missing a valid token_type"
            )
        }

        // Success carries the whole parsed object, so fields beyond access_token and token_type
        // remain available to callers.
        return TokenResponse.ResponseSuccess(body)
    }

    /**
     * The body may arrive already parsed or as raw text. Any other body type, or text that is not
     * valid JSON, yields null.
     */
    private fun parseJsonObjectBody(response: HttpResponse): JSONObjectValue? {
        return when (val body = response.body) {
            is JSONObjectValue -> body
            is StringValue -> try {
                // Valid JSON that is not an object, such as an array, also becomes null through
                // the safe cast.
                parsedJsonValue(body.string) as? JSONObjectValue
            } catch (_: ContractException) {
                null
            } catch (_: SerializationException) {
                null
            }
            else -> null
        }
    }

    private fun transportErrorResult(tokenOutcome: Outcome.TransportFailure): TokenResponse.ResponseFailure.TransportError {
        val exception = tokenOutcome.exception
        // Timeouts get their own message. Other failures name only the exception class in the
        // message, while the exception itself is kept in the result.
        val message =
            if (exception is HttpRequestTimeoutException) {
                "OAuth2 token request timed out"
            } else {
                "OAuth2 token request failed (${exception::class.java.simpleName})"
            }
        return TokenResponse.ResponseFailure.TransportError(message, exception)
    }

}
