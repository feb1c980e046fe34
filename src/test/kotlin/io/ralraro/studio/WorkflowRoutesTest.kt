/*
 * Starts a loopback Studio with an Arazzo flow, the OpenAPI spec it uses and its inputs file, and
 * calls the /workflow routes with the flow's path. It checks that the diagram mentions the flow's
 * fetch step, that the server list names the pets source by its relative path, and that the inputs
 * route returns the canonical path of the inputs file. A plain OpenAPI spec is refused by the
 * diagram route with a 500.
 */
package io.ralraro.studio

import io.ralraro.studio.StudioClient.call
import io.ralraro.studio.StudioClient.json
import io.ralraro.studio.StudioClient.withStudio
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** S11: the workflow designer draws an Arazzo spec and lists its sources' servers and its inputs file. */
class WorkflowRoutesTest {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `draws a workflow, lists its sources and finds its inputs`() {
        listOf("flow.yaml", "petstore.yaml", "flow_input.json").forEach { name ->
            File(workspace, name).writeText(javaClass.getResource("/studio/validate/$name")!!.readText())
        }
        val flow = File(workspace, "flow.yaml")
        withStudio(workspace) { studio ->
            val base = "$studio/workflow"
            // specPath is the absolute path of the flow, sent unencoded in the query.
            val (status, diagram) = call("GET", "$base/diagram?specPath=${flow.path}")
            assertEquals(200, status, diagram)
            assertTrue(diagram.contains("fetch"), diagram)

            val servers = json(call("GET", "$base/servers?specPath=${flow.path}").second)
            assertEquals("pets", servers[0]["name"].asText())
            // A source path is given relative to the workspace, not as an absolute path.
            assertEquals("petstore.yaml", servers[0]["relativePath"].asText())

            // The answer is the inputs file's canonical path as plain text; the comparison checks
            // the status and the body together.
            assertEquals(200 to File(workspace, "flow_input.json").canonicalPath, call("GET", "$base/input?specPath=${flow.path}"))
            // An OpenAPI file sent as specPath gets a 500 with this message, not an empty diagram.
            val (notArazzo, message) = call("GET", "$base/diagram?specPath=${File(workspace, "petstore.yaml").path}")
            assertEquals(500, notArazzo)
            assertTrue(message.contains("Only Arazzo specifications are supported"), message)
        }
    }
}
