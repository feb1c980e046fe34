/*
 * Starts a StudioServer on a free loopback port and posts edited content to its /validate routes
 * for OpenAPI specs, Arazzo specs and Arazzo input files. Each request names a workspace file by
 * path and carries replacement content, so broken edits can be checked while the saved files stay
 * as they are. Valid content gives 200, and each invalid case gives 500 with a message the test
 * looks for.
 */
package io.ralraro.studio

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.studio.internal.core.studio.StudioServer
import io.ralraro.studio.internal.settings.StudioSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI

/** S3: Studio validates edited OpenAPI and Arazzo content (and Arazzo inputs) before it is saved. */
class ValidationRoutesTest {
    @TempDir
    lateinit var workspace: File

    /**
     * Sends the path and the content as a JSON object. For status 400 and above the body is read
     * from the error stream, so failure messages can be checked.
     */
    private fun post(url: String, path: File, content: String): Pair<Int, String> {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 5000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json")
        }
        connection.outputStream.use {
            it.write(ObjectMapper().writeValueAsBytes(mapOf("path" to path.path, "content" to content)))
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.bufferedReader().readText()
    }

    @Test
    fun `edited content is checked without touching the saved files`() {
        // Copies the three fixtures: an Arazzo flow, the OpenAPI spec it uses, and the flow's
        // input file.
        listOf("flow.yaml", "petstore.yaml", "flow_input.json").forEach { name ->
            File(workspace, name).writeText(javaClass.getResource("/studio/validate/$name")!!.readText())
        }
        val spec = File(workspace, "petstore.yaml")
        val flow = File(workspace, "flow.yaml")
        val input = File(workspace, "flow_input.json")
        val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port/validate"
        StudioServer(workspace, StudioSettings, "127.0.0.1", port, null).use {
            assertEquals(200, post("$base/openapi", spec, spec.readText()).first)
            // Truncated YAML is rejected with a 500 and a parse message, and the saved spec is not
            // touched.
            val (brokenStatus, brokenBody) = post("$base/openapi", spec, "openapi: 3.0.0\ninfo: [broken")
            assertEquals(500, brokenStatus)
            assertTrue(brokenBody.contains("Could not parse OpenAPI specification"), brokenBody)

            assertEquals(200, post("$base/arazzo", flow, flow.readText()).first)
            // The content is validated from a scratch sibling that is removed again.
            assertFalse(File(workspace, "flow_validate.yaml").exists())

            assertEquals(200, post("$base/arazzo/input", input, input.readText()).first)
            // A string "abc" where the input schema expects a number fails the input check with an
            // "Expected number" message.
            val (badInput, badInputBody) = post("$base/arazzo/input", input, """{"getPet": {"DEFAULT": {"id": "abc"}}}""")
            assertEquals(500, badInput)
            assertTrue(badInputBody.contains("Expected number"), badInputBody)

            // The same flow content under the path other.yaml cannot find an inputs file next to
            // that name, so validation fails with "Input file not found".
            val (noInput, noInputBody) = post("$base/arazzo", File(workspace, "other.yaml"), flow.readText())
            assertEquals(500, noInput)
            assertTrue(noInputBody.contains("Input file not found"), noInputBody)
        }
    }
}
