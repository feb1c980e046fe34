/*
 * Starts a loopback Studio around one OpenAPI spec and walks through the workspace routes. It
 * reads the spec tree, loads and saves the spec content, and lints the spec and an example
 * fixture. It then reads the spec's endpoints. Saving to a file that does not exist answers 500.
 * Linting the fixture with the string "abc" reports one ERROR, and the endpoints list shows GET
 * /pets/{id}.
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

/** S2/S3: the workspace tree, loading and saving a spec, linting its examples and reading its endpoints. */
class WorkspaceRoutesTest {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `lists, loads, saves and lints a spec and reads its endpoints`() {
        val spec = File(workspace, "petstore.yaml")
        spec.writeText(javaClass.getResource("/studio/validate/petstore.yaml")!!.readText())
        withStudio(workspace) { base ->
            val tree = json(call("GET", "$base/specifications/tree").second)
            assertEquals("petstore.yaml", tree[0]["relativePath"].asText())
            // Each tree entry gives its path relative to the workspace and a type that is set to
            // "openapi" for this spec.
            assertEquals("openapi", tree[0]["type"].asText())

            // Loading returns the file text unchanged, with status 200.
            assertEquals(200 to spec.readText(), call("GET", "$base/content/load?path=${spec.path}"))

            val edited = spec.readText().replace("title: Pets", "title: Pet store")
            assertEquals(200, call("POST", "$base/content/save", mapOf("path" to spec.path, "content" to edited)).first)
            // A save overwrites the file on disk with exactly the posted content.
            assertEquals(edited, spec.readText())
            // Save only writes files that already exist; a missing one gives 500 with "File does
            // not exist".
            val (missing, missingBody) = call("POST", "$base/content/save", mapOf("path" to File(workspace, "none.yaml").path, "content" to ""))
            assertEquals(500, missing)
            assertTrue(missingBody.contains("File does not exist"), missingBody)

            val badExample = File(workspace, "bad-example.yaml")
            // Written after the tree check, so the tree above held only the pets spec.
            badExample.writeText(javaClass.getResource("/studio/routes/bad-example.yaml")!!.readText())
            // A clean spec lints to an empty JSON array.
            assertEquals("[]", call("GET", "$base/specifications/lint?path=${spec.path}").second)
            val issues = json(call("GET", "$base/specifications/lint?path=${badExample.path}").second)
            assertEquals("Expected number, actual was string \"abc\"", issues[0]["value"].asText())
            assertEquals("ERROR", issues[0]["severity"].asText())

            // The body "[]" is a String, so it is sent as is rather than serialised again; target
            // is passed as the query value test.
            val endpoints = json(call("POST", "$base/specifications/endpoints?specification=${spec.path}&target=test", "[]").second)
            assertEquals("/pets/{id}", endpoints["data"][0]["path"].asText())
            assertEquals("GET", endpoints["data"][0]["method"].asText())
        }
    }
}
