// Stand-in for the missing shared library: io.ralraro.conversions.OpenAPISecurityScheme and its kinds
// (BearerSecurityScheme, BearerAuthentication, BasicAuthSecurityScheme, APIKeyInHeaderSecurityScheme,
// APIKeyInQueryParamSecurityScheme, CompositeSecurityScheme, NoSecurityScheme) (written from their callers).
package io.ralraro.conversions

import io.ralraro.core.HttpRequest
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.getCaseInsensitive
import io.swagger.v3.oas.models.security.OAuthFlows
import java.util.Base64
import java.util.UUID

/** A way a request proves who sends it, as an OpenAPI securityScheme declares it. */
interface OpenAPISecurityScheme {
    /** Name of the scheme under components.securitySchemes (null for no security or a composite). */
    val schemeName: String?

    /** Checks that the request carries this scheme's credentials in the right form. */
    fun matches(request: HttpRequest, resolver: Resolver): Result

    /** Puts made-up credentials of this scheme on the request, unless it already has them. */
    fun addTo(request: HttpRequest, resolver: Resolver = Resolver()): HttpRequest

    /** True when the request holds this scheme's parameter; with complete, also in the right form. */
    fun isInRequest(request: HttpRequest, complete: Boolean): Boolean

    /** Header names the scheme uses (so header matching leaves them to the scheme). */
    fun headerNames(): List<String> = emptyList()

    /** Query parameter names the scheme uses. */
    fun queryParamNames(): List<String> = emptyList()

    /** The request without this scheme's header and query parameters. */
    fun removeParam(request: HttpRequest): HttpRequest {
        val withoutHeaders = headerNames().fold(request) { current, name -> current.withoutHeader(name) }
        return withoutHeaders.copy(queryParams = queryParamNames().fold(withoutHeaders.queryParams) { params, name -> params.minus(name) })
    }

    /** Fails when an example request carries this scheme's parameter (examples should leave credentials out). */
    fun failIfInRequest(request: HttpRequest, resolver: Resolver): Result =
        if (isInRequest(request, false)) Result.Failure(
            resolver.mismatchMessages.unexpectedKey("security parameter", (headerNames() + queryParamNames()).joinToString(", "))
        ) else Result.Success()
}

private fun authorization(request: HttpRequest): String? = getCaseInsensitive(request.headers, "Authorization")?.value

/** How a bearer token is obtained: plain HTTP bearer, OAuth2 flows, or OpenID Connect discovery. */
sealed class BearerAuthentication {
    abstract val schemeName: String

    data class HttpBearer(override val schemeName: String, val bearerFormat: String? = null) : BearerAuthentication()

    data class OAuth2(
        override val schemeName: String,
        val flows: OAuthFlows? = null,
        val requiredScopes: List<String> = emptyList(),
    ) : BearerAuthentication()

    data class OpenIdConnect(
        override val schemeName: String,
        val openIdConnectUrl: String? = null,
        val requiredScopes: List<String> = emptyList(),
    ) : BearerAuthentication()
}

data class BearerSecurityScheme(
    val authentication: BearerAuthentication = BearerAuthentication.HttpBearer("bearerAuth"),
    val configuredToken: String? = null,
) : OpenAPISecurityScheme {
    override val schemeName: String get() = authentication.schemeName

    override fun matches(request: HttpRequest, resolver: Resolver): Result {
        val header = authorization(request)
            ?: return Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("header", "Authorization"), breadCrumb = "Authorization")
        return if (header.trim().startsWith("Bearer ", ignoreCase = true) && header.trim().length > 7) Result.Success()
        else Result.Failure("Authorization header must start with \"Bearer \" followed by a token", breadCrumb = "Authorization")
    }

    override fun addTo(request: HttpRequest, resolver: Resolver): HttpRequest =
        if (authorization(request) != null) request
        else request.updateHeader("Authorization", "Bearer ${configuredToken ?: UUID.randomUUID().toString().replace("-", "")}")

    override fun isInRequest(request: HttpRequest, complete: Boolean): Boolean {
        val header = authorization(request) ?: return false
        return !complete || header.startsWith("Bearer ", ignoreCase = true) || header.isNotBlank()
    }

    override fun headerNames(): List<String> = listOf("Authorization")
}

data class BasicAuthSecurityScheme(
    override val schemeName: String = "basicAuth",
    val configuredToken: String? = null,
) : OpenAPISecurityScheme {
    override fun matches(request: HttpRequest, resolver: Resolver): Result {
        val header = authorization(request)
            ?: return Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("header", "Authorization"), breadCrumb = "Authorization")
        val trimmed = header.trim()
        if (!trimmed.startsWith("Basic ", ignoreCase = true)) return Result.Failure("Authorization header must start with \"Basic \"", breadCrumb = "Authorization")
        val decoded = try { String(Base64.getDecoder().decode(trimmed.substring(6).trim())) } catch (e: IllegalArgumentException) { null }
        return if (decoded != null && ":" in decoded) Result.Success()
        else Result.Failure("Authorization header must hold base64 of user:password after \"Basic \"", breadCrumb = "Authorization")
    }

    override fun addTo(request: HttpRequest, resolver: Resolver): HttpRequest =
        if (authorization(request) != null) request
        else request.updateHeader("Authorization", "Basic ${configuredToken ?: Base64.getEncoder().encodeToString("user:password".toByteArray())}")

    override fun isInRequest(request: HttpRequest, complete: Boolean): Boolean {
        val header = authorization(request) ?: return false
        return !complete || header.isNotBlank()
    }

    override fun headerNames(): List<String> = listOf("Authorization")
}

data class APIKeyInHeaderSecurityScheme(
    val name: String,
    override val schemeName: String = name,
    val configuredToken: String? = null,
) : OpenAPISecurityScheme {
    override fun matches(request: HttpRequest, resolver: Resolver): Result =
        if (getCaseInsensitive(request.headers, name) != null) Result.Success()
        else Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("header", name), breadCrumb = name)

    override fun addTo(request: HttpRequest, resolver: Resolver): HttpRequest =
        if (getCaseInsensitive(request.headers, name) != null) request
        else request.updateHeader(name, configuredToken ?: UUID.randomUUID().toString())

    override fun isInRequest(request: HttpRequest, complete: Boolean): Boolean = getCaseInsensitive(request.headers, name) != null

    override fun headerNames(): List<String> = listOf(name)
}

data class APIKeyInQueryParamSecurityScheme(
    val name: String,
    override val schemeName: String = name,
    val configuredToken: String? = null,
) : OpenAPISecurityScheme {
    override fun matches(request: HttpRequest, resolver: Resolver): Result =
        if (request.queryParams.containsKey(name)) Result.Success()
        else Result.Failure(resolver.mismatchMessages.expectedKeyWasMissing("query param", name), breadCrumb = name)

    override fun addTo(request: HttpRequest, resolver: Resolver): HttpRequest =
        if (request.queryParams.containsKey(name)) request
        else request.updateQueryParam(name, configuredToken ?: UUID.randomUUID().toString())

    override fun isInRequest(request: HttpRequest, complete: Boolean): Boolean = request.queryParams.containsKey(name)

    override fun queryParamNames(): List<String> = listOf(name)
}

/** Several schemes that must all be present together (one OpenAPI security requirement with many entries). */
data class CompositeSecurityScheme(val schemes: List<OpenAPISecurityScheme>) : OpenAPISecurityScheme {
    override val schemeName: String? get() = null

    override fun matches(request: HttpRequest, resolver: Resolver): Result =
        Result.fromResults(schemes.map { it.matches(request, resolver) })

    override fun addTo(request: HttpRequest, resolver: Resolver): HttpRequest =
        schemes.fold(request) { acc, scheme -> scheme.addTo(acc, resolver) }

    override fun isInRequest(request: HttpRequest, complete: Boolean): Boolean =
        if (complete) schemes.all { it.isInRequest(request, true) } else schemes.any { it.isInRequest(request, false) }

    override fun headerNames(): List<String> = schemes.flatMap { it.headerNames() }

    override fun queryParamNames(): List<String> = schemes.flatMap { it.queryParamNames() }

    override fun failIfInRequest(request: HttpRequest, resolver: Resolver): Result =
        Result.fromResults(schemes.map { it.failIfInRequest(request, resolver) })
}

/** The operation needs no credentials. */
class NoSecurityScheme : OpenAPISecurityScheme {
    override val schemeName: String? get() = null
    override fun matches(request: HttpRequest, resolver: Resolver): Result = Result.Success()
    override fun addTo(request: HttpRequest, resolver: Resolver): HttpRequest = request
    override fun isInRequest(request: HttpRequest, complete: Boolean): Boolean = false
    override fun failIfInRequest(request: HttpRequest, resolver: Resolver): Result = Result.Success()
    override fun equals(other: Any?): Boolean = other is NoSecurityScheme
    override fun hashCode(): Int = 0
    override fun toString(): String = "NoSecurityScheme"
}
