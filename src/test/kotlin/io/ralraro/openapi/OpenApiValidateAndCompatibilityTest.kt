/*
 * Checks that the validate command and the backward compatibility check judge the pets.yaml
 * specification from the test resources as expected. Validation runs through
 * ValidateCommandProvider on a copy placed in a JUnit temporary folder, so edited example files
 * never reach the resources. Competing examples are built in memory, as ScenarioStub lists paired
 * with the parsed feature, and handed straight to CompetingExamplesListener. Compatibility is
 * checked two ways: through BackwardCompatibilityCommand against a git repository created in the
 * temporary folder, and by comparing two spec files directly with
 * BackwardCompatibilityCheckCommandV2.
 */
package io.ralraro.openapi

import application.backwardCompatibility.BackwardCompatibilityCheckCommandV2
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import application.validate.ValidateCommandOptions
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.Strictness
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.commands.BackwardCompatibilityCommand
import io.ralraro.openapi.commands.ValidateCommandProvider
import io.ralraro.openapi.competing.CompetingExamplesListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Validate, with competing example detection, and backward compatibility against git. */
class OpenApiValidateAndCompatibilityTest {
    /**
     * The folder holding pets.yaml and its example folder; tests only read and copy from it, and
     * every write goes to dir.
     */
    private val resources = File(javaClass.getResource("/openapi/pets.yaml")!!.toURI()).parentFile

    /**
     * JUnit gives each test a fresh empty folder, so the git repository and written files of one
     * test never reach another.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Returns the exit code instead of throwing, so each case asserts SUCCESS or FAILURE directly.
     */
    private fun validate(spec: File, strictness: Strictness): ExitCode =
        ValidateCommandProvider().validate(ValidateCommandOptions().apply { file = spec }, strictness)

    @Test
    fun `validate passes a spec with good examples and fails a wrong example`() {
        // The copy has to bring the pets_examples folder along, because writing get_pet_2.json
        // below needs that folder to exist.
        resources.copyRecursively(dir)
        val spec = dir.resolve("pets.yaml")
        assertEquals(ExitCode.SUCCESS, validate(spec, Strictness.STRICT))

        // The example gives id as the string "two", which the test expects the spec's pet schema
        // to reject; validation then fails even under LENIENT, so leniency does not excuse a wrong
        // example.
        dir.resolve("pets_examples/get_pet_2.json").writeText(
            """{"http-request": {"method": "GET", "path": "/pets/2"},
               "http-response": {"status": 200, "body": {"id": "two", "name": "Max"}}}"""
        )
        assertEquals(ExitCode.FAILURE, validate(spec, Strictness.LENIENT))
    }

    /**
     * Parsed only when the competing-examples test first reads it, so the other tests never parse
     * the spec.
     */
    private val feature by lazy { parseContractFileToFeature(resources.resolve("pets.yaml")) }

    /**
     * Every stub shares the GET method and the 200 response body, so two stubs differ only in
     * path, headers or token; file names the example.
     */
    private fun stub(file: String, path: String, headers: Map<String, String> = emptyMap(), token: String? = null) =
        ScenarioStub(HttpRequest("GET", path, headers), HttpResponse(200, """{"id": 1, "name": "Rex"}"""), stubToken = token, filePath = file)

    @Test
    fun `competing examples fail only in strict mode, and differing or transient requests do not compete`() {
        // Two examples with identical requests and no token compete: the strict listener throws
        // ContractException, and the non-strict one lets them pass.
        val competing = listOf(feature to listOf(stub("a.json", "/pets/1"), stub("b.json", "/pets/1")))
        assertThrows<ContractException> { CompetingExamplesListener(true).call(competing) }
        assertDoesNotThrow { CompetingExamplesListener(false).call(competing) }

        // Each stub differs from a.json in exactly one way: b.json by path, c.json by an extra
        // header, d.json by a stub token, which the test treats as transient. None of them
        // competes, so even strict mode does not throw.
        val distinct = listOf(
            feature to listOf(
                stub("a.json", "/pets/1"),
                stub("b.json", "/pets/2"),
                stub("c.json", "/pets/1", headers = mapOf("X-Trace" to "1")),
                stub("d.json", "/pets/1", token = "once"),
            )
        )
        assertDoesNotThrow { CompetingExamplesListener(true).call(distinct) }
    }

    /**
     * Runs git in the temporary folder. Stderr is merged into stdout and read in full before
     * waitFor, and that output becomes the failure message when git exits with anything but 0.
     */
    private fun git(vararg args: String) {
        val process = ProcessBuilder("git", *args).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)
    }

    @Test
    fun `backward compatibility passes a compatible change and fails a breaking one`() {
        val spec = dir.resolve("pets.yaml")
        resources.resolve("pets.yaml").copyTo(spec)
        // Naming the branch main makes baseBranch = "main" below find it whatever git's default
        // branch name is.
        git("init", "-q", "-b", "main")
        // The user identity is given per command, so the commit works on a machine with no git
        // identity configured.
        git("-c", "user.email=t@example.com", "-c", "user.name=t", "add", ".")
        git("-c", "user.email=t@example.com", "-c", "user.name=t", "commit", "-qm", "base")
        val original = spec.readText()
        // Inserts an optional tag string property after name, just before the Pet schema starts.
        val withTag = original.replace(
            "        name:\n          type: string\n    Pet:",
            "        name:\n          type: string\n        tag:\n          type: string\n    Pet:"
        )
        // The command compares the working copy in repoDir with main, whose commit holds the
        // original spec, so only the uncommitted edit is judged.
        val options = BackwardCompatibilityCheckOptions().apply { repoDir = dir.path; baseBranch = "main" }

        spec.writeText(withTag)
        // Adding an optional property is expected to stay compatible.
        assertEquals(ExitCode.SUCCESS, BackwardCompatibilityCommand().run(options))

        // Making the new property required is expected to break compatibility.
        spec.writeText(withTag.replace("required: [name]", "required: [name, tag]"))
        assertEquals(ExitCode.FAILURE, BackwardCompatibilityCommand().run(options))
    }

    @Test
    fun `a property added to a response is compatible unless the old schema forbids additional properties`() {
        // Compares two spec files directly, with no git repository involved.
        val command = BackwardCompatibilityCheckCommandV2()
        fun compatible(old: String, new: String): Boolean {
            // Writes old.yaml and new.yaml into dir on every call, overwriting the previous pair.
            val (oldSpec, newSpec) = listOf("old" to old, "new" to new).map { (name, text) -> dir.resolve("$name.yaml").apply { writeText(text) } }
            return command.checkBackwardCompatibility(command.getFeatureFromSpecPath(oldSpec.path), command.getFeatureFromSpecPath(newSpec.path))
                .backwardCompatibilityResult.success()
        }
        val pets = resources.resolve("pets.yaml").readText()
        // The Pet schema's required line followed by its properties key; appending after it makes
        // tag the first property of Pet.
        val petSchema = "      required: [id, name]\n      properties:\n"
        val withTag = pets.replace(petSchema, petSchema + "        tag:\n          type: string\n")
        assertTrue(compatible(pets, withTag))

        // Adds additionalProperties: false after the required line in both old and new, so tag is
        // the only difference, and the test expects the added property to be incompatible.
        val closed = "      required: [id, name]\n      additionalProperties: false\n"
        assertFalse(compatible(pets.replace("      required: [id, name]\n", closed), withTag.replace("      required: [id, name]\n", closed)))
    }
}
