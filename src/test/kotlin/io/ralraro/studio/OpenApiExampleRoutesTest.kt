/*
 * Drives the Studio routes of the OpenAPI examples workbench against a petstore spec with one
 * external example in a petstore_examples folder beside it. It covers listing, validating, a
 * failed validation for a missing spec, and generating a new example. Each call goes through the
 * running Studio, and JSON replies are read as trees.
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

/** S6: the OpenAPI examples workbench lists a spec's external examples and validates one against the spec. */
class OpenApiExampleRoutesTest {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `lists an external example and reports where it breaks the spec`() {
        val spec = File(workspace, "petstore.yaml")
        spec.writeText(javaClass.getResource("/studio/validate/petstore.yaml")!!.readText())
        File(workspace, "petstore_examples").mkdirs()
        File(workspace, "petstore_examples/pets_id_GET_200.json")
            .writeText(javaClass.getResource("/studio/routes/petstore_examples/pets_id_GET_200.json")!!.readText())
        withStudio(workspace) { base ->
            val rows = json(call("GET", "$base/openapi/examples?specFile=${spec.path}").second)["rows"]
            // Only one example exists, so it is the first row, and its id is what the validate
            // route takes.
            val example = rows[0]["example"]
            assertEquals("petstore_examples/pets_id_GET_200.json", example["displayLocation"].asText())

            val result = json(call("POST", "$base/openapi/examples/validate", mapOf("specFile" to spec.path, "exampleId" to example["id"].asText())).second)
            // The example body gives id as the string abc where the spec expects a number, so the
            // error points at $.http-response.body.id.
            assertEquals("$.http-response.body.id", result["errorList"][0]["jsonPath"].asText())
            assertTrue(result["errorMessage"].asText().contains("Expected number, actual was string \"abc\""), result.toString())

            val (status, message) = call("POST", "$base/openapi/examples/validate", mapOf("specFile" to File(workspace, "none.yaml").path, "exampleId" to "x"))
            // A spec path that does not exist is reported with status 500 and a message about the
            // missing file.
            assertEquals(500, status)
            assertTrue(message.contains("File does not exist"), message)

            // A generated example is written where the list looks, so it shows up in the list.
            File(workspace, "petstore_examples/pets_id_GET_200.json").delete()
            call("POST", "$base/openapi/examples/generate", mapOf("specFile" to spec.path, "method" to "GET", "path" to "/pets/{id}", "responseStatusCode" to 200))
            val listed = json(call("GET", "$base/openapi/examples?specFile=${spec.path}").second)["rows"][0]["example"]
            // After the only example is deleted and one is generated for GET /pets/{id} 200, the
            // list again shows an example under petstore_examples/.
            assertTrue(listed.path("displayLocation").asText().startsWith("petstore_examples/"), listed.toString())
        }
    }
}
