package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod
import io.ralraro.arazzo.internal.auth.SigningAlgorithm
import io.ralraro.arazzo.internal.client.Outcome
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class OAuth2TokenAcquisitionTest {
    /** Answers every request with one response and records what was sent and to which base URL. */
    private class RecordingSession(private val response: HttpResponse, val sent: MutableList<Pair<String, HttpRequest>> = mutableListOf(), private val baseUrl: String = "") : Session {
        override fun execute(request: HttpRequest, name: String): Outcome {
            sent += baseUrl to request
            return Outcome.Response(response)
        }
        override fun withBaseUrl(baseUrl: String): Session = RecordingSession(response, sent, baseUrl)
        override fun close() {}
    }

    private fun config(
        authentication: ClientAuthenticationMethod,
        grant: TokenRequest = TokenRequest.ClientCredentials,
        clientSecret: String? = "s p",
    ) = TokenRequestConfig(
        tokenUrl = "https://idp.test:8443/oauth/token?tenant=a",
        clientId = "a:b",
        clientSecret = clientSecret,
        scopes = listOf("read", " ", "write"),
        grant = grant,
        clientAuthentication = authentication,
    )

    private fun tokenBody(type: String = "Bearer") =
        JSONObjectValue(mapOf("access_token" to StringValue("t0k"), "token_type" to StringValue(type)))

    @Test
    fun `client_secret_basic sends the grant and scope as a form to the token URL and returns the token body`() {
        val session = RecordingSession(HttpResponse(200, tokenBody()))

        val result = OAuth2TokenClient().fetchToken(config(ClientAuthenticationMethod.CLIENT_SECRET_BASIC), session)

        assertEquals(TokenResponse.ResponseSuccess(tokenBody()), result)
        val (baseUrl, request) = session.sent.single()
        assertEquals("https://idp.test:8443", baseUrl)
        assertEquals("POST", request.method)
        assertEquals("/oauth/token", request.path)
        assertEquals("grant_type=client_credentials&scope=read+write", (request.body as StringValue).string)
        val credentials = String(Base64.getDecoder().decode(request.headers.getValue("Authorization").removePrefix("Basic ")))
        assertEquals("a%3Ab:s+p", credentials)
    }

    @Test
    fun `client_secret_post puts the client credentials in the body after the grant`() {
        val session = RecordingSession(HttpResponse(200, tokenBody()))

        OAuth2TokenClient().fetchToken(config(ClientAuthenticationMethod.CLIENT_SECRET_POST, TokenRequest.Password("u", "p w")), session)

        assertEquals(
            "grant_type=password&username=u&password=p+w&scope=read+write&client_id=a%3Ab&client_secret=s+p",
            (session.sent.single().second.body as StringValue).string,
        )
    }

    @Test
    fun `bad configuration, error statuses and incomplete token bodies become failures, not exceptions`() {
        val client = OAuth2TokenClient()

        val missingSecret = RecordingSession(HttpResponse(200, tokenBody()))
        assertInstanceOf(TokenResponse.ResponseFailure.InvalidConfig::class.java, client.fetchToken(config(ClientAuthenticationMethod.CLIENT_SECRET_POST, clientSecret = " "), missingSecret))
        assertTrue(missingSecret.sent.isEmpty())

        val badUrl = config(ClientAuthenticationMethod.CLIENT_SECRET_BASIC).copy(tokenUrl = "ftp://idp.test/token")
        assertInstanceOf(TokenResponse.ResponseFailure.InvalidConfig::class.java, client.fetchToken(badUrl, RecordingSession(HttpResponse(200, tokenBody()))))

        val unauthorized = client.fetchToken(config(ClientAuthenticationMethod.CLIENT_SECRET_BASIC), RecordingSession(HttpResponse(401, StringValue("no"))))
        assertEquals(401, (unauthorized as TokenResponse.ResponseFailure.HttpError).statusCode)

        val noToken = client.fetchToken(config(ClientAuthenticationMethod.CLIENT_SECRET_BASIC), RecordingSession(HttpResponse(200, JSONObjectValue(mapOf("token_type" to StringValue("Bearer"))))))
        assertInstanceOf(TokenResponse.ResponseFailure.InvalidResponse::class.java, noToken)
    }

    @Test
    fun `a client assertion is a JWT signed with the private key for the token URL audience`() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.private.encoded) + "\n-----END PRIVATE KEY-----"

        val jwt = JwtAssertionIssuer().signClientAssertion(config(ClientAuthenticationMethod.PRIVATE_KEY_JWT), pem, SigningAlgorithm.RS256, keyId = "k1")

        val (header, payload, signature) = jwt.split(".")
        val decode = { part: String -> String(Base64.getUrlDecoder().decode(part)) }
        assertTrue(decode(header).contains("\"alg\":\"RS256\"") && decode(header).contains("\"kid\":\"k1\""))
        assertTrue(decode(payload).contains("\"iss\":\"a:b\"") && decode(payload).contains("\"aud\":\"https://idp.test:8443/oauth/token?tenant=a\""))
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(keys.public); update("$header.$payload".toByteArray()) }
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)))
    }
}
