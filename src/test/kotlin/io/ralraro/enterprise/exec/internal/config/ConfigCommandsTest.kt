/*
 * Drives the config command's picocli command line in-process, with its output and error streams
 * captured, in a temp directory that receives copies of the test resources. Most tests first run
 * generate to write ralraro.yaml for products.yaml, then run update or validate on it. The result
 * is read back as a YAML tree and checked with JSON-pointer paths. One test instead loads a
 * hand-written version 2 config through the core loader.
 */
package io.ralraro.enterprise.exec.internal.config

import application.ConfigCommand
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.studio.StudioClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** `ralraro config generate | validate | update ...` through the config command and its discovered enterprise subcommands. */
class ConfigCommandsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Jackson over YAML, so the config can be read as a JsonNode and queried with at().
     */
    private val yaml = ObjectMapper(YAMLFactory())

    /**
     * Exit code and captured output of one command run.
     */
    private data class Run(val code: Int, val out: String, val err: String)

    private fun config(vararg args: String): Run {
        val out = StringWriter()
        val err = StringWriter()
        // Output and error go to string writers the assertions can read; picocli's execute returns
        // the exit code instead of ending the JVM.
        val code = ConfigCommand.commandLine().setOut(PrintWriter(out)).setErr(PrintWriter(err)).execute(*args)
        return Run(code, out.toString(), err.toString())
    }

    /**
     * Copies the named file from src/test/resources/enterprise into the temp directory,
     * overwriting it, so a test can call this again for the same name.
     */
    private fun resource(name: String): File =
        File(dir, name).also { File("src/test/resources/enterprise/$name").copyTo(it, overwrite = true) }

    private val configFile get() = File(dir, "ralraro.yaml")

    /**
     * Extra options go after the fixed system-under-test options, and -o always points the output
     * at configFile.
     */
    private fun generate(vararg extra: String): Run = config(
        "generate", "--system-under-test=${resource("products.yaml").path}", "--system-under-test-url=http://localhost:8080",
        "-o", configFile.path, *extra,
    )

    private fun tree(): JsonNode = yaml.readTree(configFile)

    @Test
    fun `a version 2 entry in its config form, as the studio exports it, keeps its base URL and port for test and mock`() {
        resource("products.yaml")
        resource("catalog.yaml")
        // A version 2 config in the form where each spec entry has a type and a config map: test
        // with baseUrl for the provided spec, and mock with port for the consumed one.
        configFile.writeText(
            """
            version: 2
            contracts:
              - filesystem: {directory: .}
                provides:
                  - specs: [products.yaml]
                    type: test
                    config: {baseUrl: "http://127.0.0.1:22186", resiliencyTests: {enable: all}}
                consumes:
                  - specs: [catalog.yaml]
                    type: mock
                    config: {port: 22187}
            """.trimIndent()
        )
        // The same file is read both through loadRalraroConfig and through contractFilePathsFrom,
        // and both must give the base URL for the tested spec and the port for the mocked one.
        val source = loadRalraroConfig(configFile.path).specificationSources.single()
        assertEquals("http://127.0.0.1:22186", source.test.single().baseUrl)
        assertEquals(22187, source.mock.single().port)
        // The lambda picks which list of the loaded config becomes contract paths: testContracts
        // here, stubContracts on the next line.
        assertEquals(listOf("http://127.0.0.1:22186"), contractFilePathsFrom(configFile.path, ".ralraro") { it.testContracts }.map { it.baseUrl })
        assertEquals(listOf(22187), contractFilePathsFrom(configFile.path, ".ralraro") { it.stubContracts }.map { it.port })
    }

    @Nested
    inner class Generate {
        @Test
        fun `writes a v3 config that config validate accepts, and prints its path`() {
            // A dependency is given as spec path=base URL.
            val run = generate("--dependency=${resource("catalog.yaml").path}=http://localhost:8091")
            assertEquals(0, run.code, run.err)
            // Standard output must hold only the canonical path of the written config.
            assertEquals(configFile.canonicalPath, run.out.trim())
            val root = tree()
            assertEquals(3, root["version"].asInt())
            assertEquals("http://localhost:8080", root.at("/components/runOptions/systemUnderTest/openapi/baseUrl").asText())
            // The dependency entry points by $ref to the service component generated for
            // catalog.yaml.
            assertEquals("#/components/services/catalog-1", root.at("/dependencies/services/0/service/\$ref").asText())
            // The generated file must pass validate with exit code 0.
            assertEquals(0, config("validate", configFile.path).code)
        }

        @Test
        fun `the resiliency tests the generated config enables reach its tested specification (the studio's config load)`() {
            assertEquals(0, generate().code)
            // Calls GET config/load on a studio over dir; in the loaded config, the first provided
            // spec must show resiliencyTests all, the value the generated config enables.
            StudioClient.withStudio(dir) { base ->
                val (status, body) = StudioClient.call("GET", "$base/config/load")
                assertEquals(200, status, body)
                assertEquals("all", yaml.readTree(body).at("/providedSpecs/0/resiliencyTests").asText(), body)
            }
        }

        @Test
        fun `refuses to replace an existing file unless --overwrite is given`() {
            assertEquals(0, generate().code)
            val before = configFile.readText()
            // The second generate, without --overwrite, exits with 1 and leaves the file
            // unchanged.
            val refused = generate("--dependency=${resource("catalog.yaml").path}")
            assertEquals(1, refused.code)
            assertTrue(refused.err.contains("already exists. Use --overwrite"), refused.err)
            assertEquals(before, configFile.readText())
            // Uses the copy of catalog.yaml already in dir; with --overwrite the file is replaced
            // and now names it.
            assertEquals(0, generate("--dependency=${File(dir, "catalog.yaml").path}", "--overwrite").code)
            assertTrue(configFile.readText().contains("catalog.yaml"))
        }

        @Test
        fun `rejects a non-OpenAPI system under test, a base URL on AsyncAPI and duplicate names`() {
            val events = resource("events.yaml")
            // An AsyncAPI file as the system under test is refused with exit 1.
            val asyncSut = config("generate", "--system-under-test=${events.path}", "--system-under-test-url=http://localhost:8080", "-o", configFile.path)
            assertEquals(1, asyncSut.code)
            assertTrue(asyncSut.err.contains("supports OpenAPI system-under-test"), asyncSut.err)

            // Only the message is checked here: a base URL attached to an AsyncAPI dependency is
            // rejected.
            val asyncBaseUrl = generate("--dependency=${events.path}=http://localhost:9000")
            assertTrue(asyncBaseUrl.err.contains("AsyncAPI does not support baseUrl"), asyncBaseUrl.err)

            val catalog = resource("catalog.yaml").path
            // Names and specifications are given as paired repeated options, and both pairs use
            // the name shop.
            val duplicate = generate("--dependency-name=shop", "--dependency-specification=$catalog", "--dependency-name=shop", "--dependency-specification=$catalog")
            assertTrue(duplicate.err.contains("Duplicate names: shop"), duplicate.err)
            // None of the three refused runs left a config file behind.
            assertFalse(configFile.exists())
        }
    }

    @Nested
    inner class Update {
        @Test
        fun `add-dependency adds the service, its mock and the dependency entry, and keeps unknown fields`() {
            assertEquals(0, generate().code)
            // Inserts an unknown x-owner field under the system under test's service, so the test
            // can check that add-dependency keeps it.
            configFile.writeText(configFile.readText().replace("    systemUnderTest:\n      definitions:", "    systemUnderTest:\n      x-owner: \"payments\"\n      definitions:"))

            val run = config("update", "add-dependency", "--config=${configFile.path}", "--name=catalog",
                "--specification=${resource("catalog.yaml").path}", "--base-url=http://localhost:8091")
            assertEquals(0, run.code, run.err)
            val root = tree()
            assertEquals("payments", root.at("/components/services/systemUnderTest/x-owner").asText())
            // add-dependency puts the dependency's run options under components as catalogMock and
            // refers to them by $ref.
            assertEquals("#/components/runOptions/catalogMock", root.at("/dependencies/services/0/service/runOptions/\$ref").asText())
            assertEquals("http://localhost:8091", root.at("/components/runOptions/catalogMock/openapi/specs/0/spec/baseUrl").asText())
            assertEquals(0, config("validate", configFile.path).code)

            // A second add-dependency with the same name and base URL port 9999 exits with 1, and
            // its error names the reserved port.
            val again = config("update", "add-dependency", "--config=${configFile.path}", "--name=catalog",
                "--specification=${File(dir, "catalog.yaml").path}", "--base-url=http://localhost:9999")
            assertEquals(1, again.code)
            assertTrue(again.err.contains("9999 is a reserved port"), again.err)
        }

        @Test
        fun `the mock of a dependency added with --base-url listens on that base URL, not on the run options' port`() {
            assertEquals(0, generate().code)
            assertEquals(0, config("update", "add-dependency", "--config=${configFile.path}", "--name=catalog",
                "--specification=${resource("catalog.yaml").path}", "--base-url=http://127.0.0.1:8091").code)
            // The mock entry for the added dependency carries the base URL given to
            // add-dependency.
            val mocked = contractFilePathsFrom(configFile.path, ".ralraro") { it.stubContracts }
            assertEquals(listOf("http://127.0.0.1:8091"), mocked.map { it.baseUrl })
        }

        @Test
        fun `set-filter then remove-filter round-trips, and a different filter is refused while one is set`() {
            assertEquals(0, generate().code)
            val before = tree()
            // The filter is stored under the system under test's OpenAPI run options as given.
            assertEquals(0, config("update", "set-filter", "--config=${configFile.path}", "--system-under-test", "--filter=PATH='/products/*'").code)
            assertEquals("PATH='/products/*'", tree().at("/components/runOptions/systemUnderTest/openapi/filter").asText())

            // While a filter is set, setting a different one exits with 1 and reports the existing
            // filter.
            val other = config("update", "set-filter", "--config=${configFile.path}", "--system-under-test", "--filter=METHOD='GET'")
            assertEquals(1, other.code)
            assertTrue(other.err.contains("already has filter"), other.err)

            assertEquals(0, config("update", "remove-filter", "--config=${configFile.path}", "--system-under-test").code)
            // After remove-filter, the whole tree equals the one read before set-filter.
            assertEquals(before, tree())
        }
    }
}
