/*
 * Runs validate over a whole folder in two steps. First the resources are copied into the folder
 * together with a ralraro.yaml config, and validation is expected to succeed. Then a spec whose
 * $ref points to a missing schema is added to the same folder, and the rerun is expected to fail
 * and to print a report for its inline example.
 */
package io.ralraro.openapi

import application.mcp.server.tools.captureStandardStreams
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import io.ralraro.openapi.commands.ValidateCommandProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** `validate` reports the problems of the specification itself, and takes only specifications from a folder. */
class ValidateSpecificationTest {
    private val resources = File(javaClass.getResource("/openapi/pets.yaml")!!.toURI()).parentFile

    @TempDir
    lateinit var dir: File

    @Test
    fun `validate of a folder skips a config with openapi run options and fails an unresolved ref`() {
        resources.copyRecursively(dir)
        // The runOptions give openapi a type of mock; the test expects folder validation to skip
        // this config instead of reading it as a spec.
        dir.resolve("ralraro.yaml").writeText(
            """
            version: 3
            dependencies:
              services:
                - service:
                    definitions:
                      - definition: {source: {filesystem: {directory: .}}, specs: [pets.yaml]}
                    runOptions:
                      openapi: {type: mock}
            """.trimIndent()
        )
        // A lambda, so the same validation can run again after broken.yaml is written.
        val validate = { ValidateCommandProvider().validate(ValidateCommandOptions().apply { directory = dir }, Strictness.STRICT) }
        assertEquals(ExitCode.SUCCESS, validate())

        // ${'$'} puts a literal $ into the raw string, where $ref would otherwise be read as a
        // template.
        dir.resolve("broken.yaml").writeText(
            """
            openapi: 3.0.3
            info: {title: Broken, version: "1"}
            paths:
              /things:
                get:
                  responses:
                    "200": {description: Things, content: {application/json: {schema: {${'$'}ref: '#/components/schemas/Thing'}, examples: {one: {value: {}}}}}}
            """.trimIndent()
        )
        // The inline example that reaches the missing schema is reported, not thrown.
        val (code, out) = captureStandardStreams { validate() }
        // captureStandardStreams returns the exit code together with everything printed while
        // validate ran.
        assertEquals(ExitCode.FAILURE, code)
        // The captured output doubles as the failure message.
        assertTrue("inline example one: invalid" in out, out)
    }
}
