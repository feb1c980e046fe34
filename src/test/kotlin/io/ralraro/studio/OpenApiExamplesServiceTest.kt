/*
 * Tests OpenApiExamplesService directly, without a server, against a small pets spec written into
 * a fresh temporary workspace. The first test generates an example file for GET /pets/{id} with
 * status 200, validates it by id, finds it in the listing and checks that a second generation
 * reuses it. The second test adds inline examples to the spec text and then validates, renames and
 * deletes them through the same service. Both tests pass the same default RalraroConfig and a
 * pets_examples directory to the service.
 */
package io.ralraro.studio

import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.dto.OpenApiExamplesGenerateRequest
import io.ralraro.studio.internal.core.studio.examples.OpenApiExamplesService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The OpenAPI example workbench: generate, list and validate examples; edit inline examples in the spec. */
class OpenApiExamplesServiceTest {
    /**
     * JUnit injects a new empty directory for each test, so the spec and the examples directory
     * never carry over between the two tests.
     */
    @TempDir
    lateinit var workspace: File

    /**
     * Lazy, so the spec file is written on first access, after JUnit has set the workspace. The
     * second test reads this text and rewrites it in place.
     */
    private val spec by lazy {
        workspace.resolve("pets.yaml").apply {
            writeText(
                """
                openapi: 3.0.0
                info: { title: Pets, version: "1" }
                paths:
                  /pets/{id}:
                    get:
                      parameters:
                        - { name: id, in: path, required: true, schema: { type: integer } }
                      responses:
                        "200":
                          description: one pet
                          content:
                            application/json:
                              schema:
                                type: object
                                required: [id, name]
                                properties:
                                  id: { type: integer }
                                  name: { type: string }
                """.trimIndent()
            )
        }
    }

    @Test
    fun `a generated example is written, listed against its operation and validates, and generating again keeps it`() {
        val service = OpenApiExamplesService()
        val config = RalraroConfig()
        // generateExamples writes into this directory, and the file-count checks below rely on it
        // starting empty.
        val examplesDir = workspace.resolve("pets_examples").apply { mkdirs() }
        // Selects a single operation and response: the spec path, method GET, the path template
        // exactly as the spec writes it, and status 200.
        val request = OpenApiExamplesGenerateRequest(spec.path, "GET", "/pets/{id}", 200)

        val generated = service.generateExamples(spec, request, config, examplesDir)
        assertNull(generated.errorMessage)
        assertEquals(1, generated.examples.size)
        assertTrue(generated.examples.single().created)
        // One example means exactly one file on disk; the second generation below must leave this
        // count at one.
        assertEquals(1, examplesDir.listFiles()!!.size)

        val id = generated.examples.single().example.id
        // Passing validation.toString() as the assertion message prints the whole result if the
        // error message is not null.
        val validation = service.validateExample(spec, id, config)
        assertNull(validation.errorMessage, validation.toString())

        val rows = service.listExamples(spec, config, examplesDir).rows
        // single fails if the generated id appears in none of the rows or in more than one.
        val row = rows.single { it.example?.id == id }
        assertEquals("GET", row.method)
        assertTrue(row.isValid, row.toString())

        val again = service.generateExamples(spec, request, config, examplesDir)
        // Generating the same request again marks the example as existed rather than created and
        // writes no second file.
        assertTrue(again.examples.single().existed, again.toString())
        assertEquals(1, examplesDir.listFiles()!!.size)
    }

    @Test
    fun `an inline example validates cleanly, is renamed in the spec and deleted from it`() {
        val service = OpenApiExamplesService()
        val config = RalraroConfig()
        // Both replacements edit the YAML text. The first adds an example named fido with value 7
        // to the id parameter. The second adds an example, also named fido, under the
        // application/json media type. The spec then has two inline examples with one name.
        spec.writeText(
            spec.readText()
                .replace("schema: { type: integer } }", "schema: { type: integer }, examples: { fido: { value: 7 } } }")
                .replace("application/json:\n", "application/json:\n              examples: { fido: { value: { id: 7, name: Fido } } }\n")
        )
        val examplesDir = workspace.resolve("pets_examples").apply { mkdirs() }
        // No example files exist, so the fido example found here comes from the spec itself.
        // single fails if there is not exactly one.
        val inline = service.listExamples(spec, config, examplesDir).rows.mapNotNull { it.example }.single { it.name == "fido" }

        val validation = service.validateExample(spec, inline.id, config)
        assertNull(validation.errorMessage, validation.toString())

        // The rename edits the spec file itself, and the workspace is passed as the last argument.
        val renamed = service.renameExample(spec, config, inline.id, "rex", workspace)
        assertEquals("rex", renamed.name)
        // Two matches of "rex:" means both inline examples were renamed: the parameter one and the
        // response one. No "fido" may remain anywhere in the text.
        assertEquals(2, Regex("\\brex:").findAll(spec.readText()).count(), spec.readText())
        assertTrue("fido" !in spec.readText(), spec.readText())

        val deleted = service.deleteExamples(spec, config, listOf(renamed.id))
        assertEquals(listOf(renamed.id), deleted.deletedExampleIds, deleted.toString())
        // After the delete neither the name nor any "examples" key is left, so removing the last
        // example also removes its empty examples map.
        assertTrue("rex" !in spec.readText() && "examples" !in spec.readText(), spec.readText())
    }
}
