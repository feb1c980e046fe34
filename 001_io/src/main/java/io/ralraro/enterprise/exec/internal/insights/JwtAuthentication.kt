/*
 * Sets up Ktor JWT authentication with one provider per trusted issuer, named by the issuer
 * string. Each provider handles only calls whose bearer token names its issuer. It verifies the
 * token through that issuer's JWK provider, checking audience with 30 seconds of leeway, and then
 * accepts only tokens that have an expiry and RS256 as their algorithm. hasClaims then checks a
 * principal's claims against expected JSON values.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import com.auth0.jwt.JWT
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.auth.HttpAuthHeader
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.AuthenticationConfig
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.jwt.JWTAuthenticationProvider
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.jwt.jwt
import io.ktor.server.auth.parseAuthorizationHeader
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing

private const val expectedAlgorithm = "RS256"
private const val leewaySeconds = 30L

private val objectMapper = ObjectMapper()

/**
 * Returns the provider names, which are the issuer keys, for authenticateRoutes. providers needs
 * an entry for every issuer, or getValue throws while configuring.
 */
fun Application.installAuthentication(
    settings: JwtStartupSettings,
    providers: Map<String, JwkProvider>,
): List<String> {
    install(Authentication) {
        configureAuthentication(settings, providers)
    }

    return settings.issuerJwksUrls.keys.toList()
}

fun Routing.authenticateRoutes(
    schemes: List<String>,
    configure: Route.() -> Unit,
) {
    // Because authentication is optional, a call without credentials still reaches the routes, so
    // handlers must check for a principal.
    authenticate(*schemes.toTypedArray(), optional = true, build = configure)
}

fun JWTPrincipal.hasClaims(claims: Map<String, JsonNode>): Boolean =
    claims.all { (name, expectedValue) ->
        val claim = payload.getClaim(name)
        // A missing claim fails the match. A present claim is turned into a JsonNode, so an int 1
        // never matches the text "1".
        !claim.isMissing && claim.`as`(Any::class.java).let { actualValue ->
            val actualNode = objectMapper.valueToTree<JsonNode>(actualValue)
            actualNode.matches(expectedValue)
        }
    }

// Text values are compared as whitespace-separated word sets; arrays must contain every expected item.
private fun JsonNode.matches(expectedValue: JsonNode): Boolean {
    if (nodeType != expectedValue.nodeType) {
        return false
    }

    return when {
        isTextual -> {
            // For example, the actual value "read write admin" matches the expected "write read".
            // An expected value that is blank gives an empty list and never matches.
            val actualWords = textValue().split("\\s+".toRegex()).filter { it.isNotEmpty() }.toSet()
            val expectedWords = expectedValue.textValue().split("\\s+".toRegex()).filter { it.isNotEmpty() }

            expectedWords.isNotEmpty() && actualWords.containsAll(expectedWords)
        }
        // Actual [a,b,c] matches expected [a,c], because order and extra items are ignored.
        isArray -> expectedValue.all { expectedItem -> any { actualItem -> actualItem == expectedItem } }
        else -> this == expectedValue
    }
}

private fun ApplicationCall.issuerOf(): String? {
    val token = bearerToken() ?: return null

    return runCatching {
        JWT.decode(token).issuer
    }.getOrNull()
}

private fun ApplicationCall.jwtAlgorithm(): String? {
    val token = bearerToken() ?: return null

    return runCatching {
        JWT.decode(token).algorithm
    }.getOrNull()
}

/**
 * Only a single Authorization header value with the Bearer scheme, in any letter case, yields a
 * token. Parse errors yield null.
 */
private fun ApplicationCall.bearerToken(): String? =
    runCatching {
        request.parseAuthorizationHeader()
    }.getOrNull()
        ?.let { it as? HttpAuthHeader.Single }
        ?.takeIf { it.authScheme.equals("Bearer", ignoreCase = true) }
        ?.blob

private fun JWTAuthenticationProvider.Config.configureProvider(
    providers: Map<String, JwkProvider>,
    issuer: String,
    settings: JwtStartupSettings,
) {
    // The issuer is read without verification only to route the call. A call with no token, an
    // undecodable token or another issuer is skipped by this provider.
    skipWhen { call -> call.issuerOf() != issuer }

    verifier(
        providers.getValue(issuer),
        issuer,
    ) {
        withAudience(settings.audience)
        acceptLeeway(leewaySeconds)
    }

    validate { credential ->
        when {
            // A token without exp is rejected here. The alg in the raw token header must be
            // exactly RS256.
            credential.expiresAt == null -> null
            jwtAlgorithm() != expectedAlgorithm -> null
            else -> JWTPrincipal(credential.payload)
        }
    }
}

private fun AuthenticationConfig.configureAuthentication(
    settings: JwtStartupSettings,
    providers: Map<String, JwkProvider>,
) {
    settings.issuerJwksUrls.keys.forEach { issuer ->
        jwt(issuer) {
            configureProvider(providers, issuer, settings)
        }
    }
}
