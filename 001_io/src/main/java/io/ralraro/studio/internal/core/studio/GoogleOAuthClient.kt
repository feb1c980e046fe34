/*
 * Builds Google OAuth 2.0 authorization URLs and trades the returned authorization codes for
 * tokens, using one authorization-code flow that is created when the object is constructed.
 * Callers send the user to the URL from buildAuthorizationUrl, then pass the code from the
 * redirect to exchangeCode. Both methods set the same redirectUri, because the token endpoint
 * requires it to match.
 */
package io.ralraro.studio.internal.core.studio

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory

class GoogleOAuthClient(
    private val clientId: String,
    private val clientSecret: String,
    private val redirectUri: String
) {

    /**
     * Created once during construction and shared by both public methods.
     */
    private val flow: GoogleAuthorizationCodeFlow = createFlow()

    private fun createFlow(): GoogleAuthorizationCodeFlow {
        val transport = NetHttpTransport()
        val jsonFactory = GsonFactory.getDefaultInstance()

        val secrets = GoogleClientSecrets().apply {
            web = GoogleClientSecrets.Details().apply {
                this.clientId = this@GoogleOAuthClient.clientId
                this.clientSecret = this@GoogleOAuthClient.clientSecret
            }
        }

        val scopes = listOf(
            "https://www.googleapis.com/auth/userinfo.profile",
            "https://www.googleapis.com/auth/userinfo.email"
        )

        // Offline access asks Google for a refresh token as well as the access token.
        return GoogleAuthorizationCodeFlow.Builder(transport, jsonFactory, secrets, scopes)
            .setAccessType("offline")
            .build()
    }

    fun exchangeCode(code: String): GoogleTokenResponse {
        return flow.newTokenRequest(code)
            .setRedirectUri(redirectUri)
            .execute() ?: throw IllegalArgumentException("Google authorization failed")
    }

    /**
     * The state comes back on the redirect for the caller to check, and prompt=consent makes
     * Google show the consent screen every time.
     */
    fun buildAuthorizationUrl(state: String): String {
        return flow.newAuthorizationUrl()
            .setRedirectUri(redirectUri)
            .setState(state)
            .apply { this["prompt"] = "consent" }
            .build()
    }
}
