/*
 * Checks Studio's login rules by starting StudioServer directly. Setting the studio.cache.location
 * system property to "hosted" turns hosted mode on, and each test resets the property afterwards.
 * In hosted mode, routes without a session answer 401, the UI page redirects to /auth/login, and
 * /auth/google redirects to Google's authorization endpoint. The callback rejects a state that
 * differs from the one set in the login cookie. Without the property, local mode serves routes and
 * sends /auth/login straight back to the UI.
 */
package io.ralraro.studio

import io.ralraro.studio.internal.core.studio.StudioServer
import io.ralraro.studio.internal.settings.StudioSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI

/** S1 hosted mode: without a login session Studio refuses its routes and sends the browser to Google's login. */
class StudioAuthTest {
    @TempDir
    lateinit var workspace: File

    /**
     * The property is read process-wide, so it must be cleared or later tests in the same JVM
     * would start in hosted mode.
     */
    @AfterEach
    fun localAgain() {
        System.clearProperty("studio.cache.location")
    }

    @Test
    fun `hosted mode refuses routes without a session and redirects the UI to the Google login`() {
        System.setProperty("studio.cache.location", "hosted")
        val port = StudioClient.freePort()
        val base = "http://127.0.0.1:$port"
        // The last argument is the preload error; null means there is none to replay. use closes
        // the server when the block ends, even if an assertion fails.
        StudioServer(workspace, StudioSettings, "127.0.0.1", port, null).use {
            val status = StudioClient.open("$base/status")
            assertEquals(401, status.responseCode)
            // A refused request carries its message in the error stream, which is read for status
            // codes of 400 and above.
            assertTrue(status.errorStream.bufferedReader().readText().contains("session has expired"))

            val page = StudioClient.open("$base/_ralraro/studio")
            assertEquals(302, page.responseCode)
            // The Location header may be relative, so it is resolved against the base URL before
            // the comparison.
            assertEquals("$base/auth/login", URI(base).resolve(page.getHeaderField("Location")).toString())

            val google = StudioClient.open("$base/auth/google")
            assertEquals(302, google.responseCode)
            val location = google.getHeaderField("Location")
            assertTrue(location.startsWith("https://accounts.google.com/"), location)
            // The redirect URI points back at this same server's callback route, built from the
            // base URL of the request.
            assertTrue(location.contains("redirect_uri=$base/auth/google/callback"), location)
        }
    }

    @Test
    fun `the Google callback accepts only the state its own login sent`() {
        System.setProperty("studio.cache.location", "hosted")
        val port = StudioClient.freePort()
        val base = "http://127.0.0.1:$port"
        StudioServer(workspace, StudioSettings, "127.0.0.1", port, null).use {
            val google = StudioClient.open("$base/auth/google")
            assertEquals(302, google.responseCode)
            val location = google.getHeaderField("Location")
            // Pulls the state parameter out of the Google redirect URL; it is null if the redirect
            // has none.
            val state = Regex("[?&]state=([^&]+)").find(location)?.groupValues?.get(1)
            assertNotNull(state, location)
            // Takes the Set-Cookie value that carries that state, keeping only name=value before
            // the first ';', so it can be sent back as a Cookie header.
            val cookie = google.headerFields["Set-Cookie"].orEmpty().first { it.contains(state!!) }.substringBefore(";")

            // Sends a valid login cookie but a different state in the query, so only the state
            // check can reject it.
            val callback = StudioClient.open("$base/auth/google/callback?code=some-code&state=another-state")
            callback.setRequestProperty("Cookie", cookie)
            // Only an error status is required here, not a specific one.
            assertTrue(callback.responseCode >= 400, "${callback.responseCode}")
            assertTrue(callback.errorStream.bufferedReader().readText().contains("Invalid OAuth state"))
        }
    }

    @Test
    fun `local mode needs no login`() {
        val port = StudioClient.freePort()
        StudioServer(workspace, StudioSettings, "127.0.0.1", port, null).use {
            // Without the property the same route that answered 401 in hosted mode answers 200.
            assertEquals(200, StudioClient.open("http://127.0.0.1:$port/status").responseCode)
            val login = StudioClient.open("http://127.0.0.1:$port/auth/login")
            assertEquals(302, login.responseCode)
            assertTrue(login.getHeaderField("Location").endsWith("/_ralraro/studio"))
        }
    }
}
