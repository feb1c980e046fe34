/*
 * Runs the examples commands through picocli and checks their exit codes and the files they write
 * beside a spec in a fresh temp folder. Specs come either as a copy of the pets resource folder,
 * which carries its own examples, or as an inline spec written by inlineSpec. Where a command
 * stops at a licence check, the export and fix tests reach the work behind it directly: one calls
 * a private exporter method by reflection, the other calls the template trace cache that fix
 * relies on. The dictionary test on generate clears a JVM-wide system property in a finally block
 * so that later tests do not see it.
 */
package io.ralraro.openapi

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.json.template.TemplateableDocument
import io.ralraro.enterprise.template.trace.TemplateNodeTrace
import io.ralraro.enterprise.template.trace.TemplateTraceIndex
import io.ralraro.enterprise.templating.json.cache.TemplateTraceCache
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.commands2.DictionaryCommand
import io.ralraro.openapi.commands2.ExportCommand
import io.ralraro.openapi.commands2.FixCommand
import io.ralraro.openapi.commands2.GenerateCommand
import io.ralraro.openapi.commands2.SwaggerValidateOpenApiCommand
import io.ralraro.openapi.example.fix.InlineExampleExporter
import io.ralraro.openapi.json.JsonValueAdapter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File

/** `examples generate | validate | fix | export | dictionary`. */
class OpenApiExamplesCommandsTest {
    /**
     * The resource folder, so copyRecursively brings the spec together with its example files.
     */
    private val resources = File(javaClass.getResource("/openapi/pets.yaml")!!.toURI()).parentFile
    private val json = ObjectMapper()

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `generate writes one valid example per operation and keeps existing files`() {
        // Only the spec is copied, so the examples folder starts out absent.
        val spec = resources.resolve("pets.yaml").copyTo(dir.resolve("pets.yaml"))
        assertEquals(0, CommandLine(GenerateCommand()).execute("--spec-file", spec.path))
        val examples = dir.resolve("pets_examples")
        // Names join path segments, method and status with underscores, one file for each of the
        // two operations; list() is null if the folder was not made.
        assertEquals(listOf("pets_POST_201.json", "pets_id_GET_200.json"), examples.list()!!.sorted())
        val post = json.readTree(examples.resolve("pets_POST_201.json"))
        assertEquals("/pets", post["http-request"]["path"].asText())
        assertTrue(post["http-response"]["body"]["id"].isInt)

        // The generated examples pass validation.
        assertEquals(0, CommandLine(SwaggerValidateOpenApiCommand()).execute("--spec-file", spec.path))

        // Content that is not JSON, so any rewrite by generate would show.
        examples.resolve("pets_POST_201.json").writeText("kept")
        assertEquals(0, CommandLine(GenerateCommand()).execute("--spec-file", spec.path))
        assertEquals("kept", examples.resolve("pets_POST_201.json").readText())

        // A missing file, or both the option and the positional path, are refused.
        assertEquals(1, CommandLine(GenerateCommand()).execute("--spec-file", dir.resolve("none.yaml").path))
        assertEquals(1, CommandLine(GenerateCommand()).execute("--spec-file", spec.path, spec.path))
    }

    @Test
    fun `examples validate fails a wrong example and rejects an unknown detection mode`() {
        // Copies the spec with its shipped examples.
        resources.copyRecursively(dir)
        val spec = dir.resolve("pets.yaml")
        assertEquals(0, CommandLine(SwaggerValidateOpenApiCommand()).execute("--spec-file", spec.path))
        // A string id where the spec's pet id is an integer.
        dir.resolve("pets_examples/get_pet_1.json").writeText(
            """{"http-request": {"method": "GET", "path": "/pets/1"}, "http-response": {"status": 200, "body": {"id": "one"}}}"""
        )
        assertEquals(1, CommandLine(SwaggerValidateOpenApiCommand()).execute("--spec-file", spec.path))
        // The converter behind --competing-example-detection rejects an unknown mode.
        assertThrows<IllegalArgumentException> { SwaggerValidateOpenApiCommand.CompetingDetectionConverter().convert("sometimes") }
    }

    @Test
    fun `dictionary collects example values by schema and keeps the base dictionary's`() {
        resources.copyRecursively(dir)
        val spec = dir.resolve("pets.yaml")
        // A dictionary named after the spec and placed beside it is the base dictionary.
        dir.resolve("pets_dictionary.json").writeText("""{"Pet.name": "Base"}""")
        CommandLine(DictionaryCommand()).execute("--spec-file", spec.path, "--out", dir.resolve("out.json").path)
        val dictionary = json.readValue(dir.resolve("out.json"), Map::class.java)
        // Files are read in name order and the first value of a key wins: add_pet.json (id 7) before get_pet_1.json.
        assertEquals(mapOf("Pet.name" to "Base", "Pet.id" to 7, "NewPet.name" to "Tom"), dictionary)

        // Without --out the output goes beside the spec as pets_dictionary.yaml, with strings
        // quoted.
        CommandLine(DictionaryCommand()).execute("--spec-file", spec.path, "--format", "yaml")
        assertTrue(dir.resolve("pets_dictionary.yaml").readText().contains("NewPet.name: \"Tom\""))
    }

    @Test
    fun `dictionary writes to an output path without extension in the chosen format`() {
        resources.copyRecursively(dir)
        // An output path with no extension.
        val out = dir.resolve("dictionary")
        assertEquals(0, CommandLine(DictionaryCommand()).execute("--spec-file", dir.resolve("pets.yaml").path, "--out", out.path, "--format", "json"))
        // The file holds JSON because of --format json.
        assertEquals("Tom", json.readValue(out, Map::class.java)["NewPet.name"])
    }

    /** A specification with two inline examples, one and two. */
    private fun inlineSpec(): File = dir.resolve("inline.yaml").apply {
        // The example names pair parameter and response: one is id 1 with Cup, two is id 2 with
        // Pot.
        writeText(
            """
            openapi: 3.0.3
            info: {title: Inline, version: "1"}
            paths:
              /items/{id}:
                get:
                  parameters:
                    - {name: id, in: path, required: true, schema: {type: integer}, examples: {one: {value: 1}, two: {value: 2}}}
                  responses:
                    "200":
                      description: An item
                      content:
                        application/json:
                          schema: {type: object, properties: {name: {type: string}}}
                          examples: {one: {value: {name: Cup}}, two: {value: {name: Pot}}}
            """.trimIndent()
        )
    }

    @Test
    fun `export of inline examples stops at the licence check`() {
        val spec = inlineSpec()
        // The command exits 0 but writes nothing.
        assertEquals(0, CommandLine(ExportCommand()).execute("--spec-file", spec.path))
        // list() is null when the folder was never made, and orEmpty treats that like an empty
        // folder.
        assertEquals(emptyList<String>(), dir.resolve("inline_examples").list()?.toList().orEmpty())
    }

    @Test
    fun `export writes each inline example to a file of its name, from behind the licence check`() {
        val spec = inlineSpec()
        // A fresh module for the exporter.
        val exporter = InlineExampleExporter(ExampleModule())
        // The private method is found by name and the (ScenarioStub, File) signature; a change to
        // either throws NoSuchMethodException here.
        val exportStub = InlineExampleExporter::class.java.getDeclaredMethod("exportStub", ScenarioStub::class.java, File::class.java).apply { isAccessible = true }
        // What exportInlineStubs does for each inline example once the licence is granted.
        parseContractFileToFeature(spec).inlineNamedStubs.map { it.stub.copy(name = it.name) }
            .forEach { exportStub.invoke(exporter, it, dir.resolve("inline_examples")) }
        // Each file is named after the stub's name.
        assertEquals(listOf("one.json", "two.json"), dir.resolve("inline_examples").list()!!.sorted())
        // two.json holds the Pot response of inline example two.
        assertEquals("Pot", json.readTree(dir.resolve("inline_examples/two.json"))["http-response"]["body"]["name"].asText())
    }

    @Test
    fun `inline examples do not compete with themselves, and LENIENT only reports competing examples`() {
        val spec = inlineSpec()
        // One and two differ in id, so the inline examples alone validate.
        assertEquals(0, CommandLine(SwaggerValidateOpenApiCommand()).execute("--spec-file", spec.path))
        // inline_examples beside inline.yaml is where the command looks for this spec's example
        // files.
        dir.resolve("inline_examples").mkdirs()
        // Both files match GET /items/3 with the same answer, so they compete.
        listOf("a.json", "b.json").forEach {
            dir.resolve("inline_examples/$it").writeText("""{"http-request": {"method": "GET", "path": "/items/3"}, "http-response": {"status": 200, "body": {"name": "Jar"}}}""")
        }
        // The default detection fails the competing pair.
        assertEquals(1, CommandLine(SwaggerValidateOpenApiCommand()).execute("--spec-file", spec.path))
        // LENIENT reports them and still exits 0.
        assertEquals(0, CommandLine(SwaggerValidateOpenApiCommand()).execute("--spec-file", spec.path, "--competing-example-detection", "LENIENT"))
    }

    @Test
    fun `generate takes values from the dictionary and can leave optional keys out`() {
        val spec = resources.resolve("pets.yaml").copyTo(dir.resolve("pets.yaml"))
        // The name of a new pet is optional here.
        spec.writeText(spec.readText().replace("required: [name]", "required: []"))
        // Keys have the form schema.property.
        dir.resolve("dict.json").writeText("""{"Pet.id": 42, "Pet.name": "Rex"}""")
        // System properties are JVM-wide, so the finally clears this one to keep the dictionary
        // from reaching later tests.
        try {
            // The flag leaves optional keys out of generated payloads.
            val options = arrayOf("--spec-file", spec.path, "--dictionary", dir.resolve("dict.json").path, "--allow-only-mandatory-keys-in-payload")
            assertEquals(0, CommandLine(GenerateCommand()).execute(*options))
        } finally {
            System.clearProperty("RALRARO_STUB_DICTIONARY")
        }
        val post = json.readTree(dir.resolve("pets_examples/pets_POST_201.json"))
        // With no required keys, the request body is an empty object.
        assertEquals(0, post["http-request"]["body"].size())
        // Both response values come from the dictionary.
        assertEquals(mapOf("id" to 42, "name" to "Rex"), json.convertValue(post["http-response"]["body"], Map::class.java))
    }

    @Test
    fun `fix skips valid examples and stops at the licence check for a wrong one`() {
        resources.copyRecursively(dir)
        val broken = dir.resolve("pets_examples/broken.json")
        // The string id "three" breaks the integer schema.
        broken.writeText("""{"http-request": {"method": "GET", "path": "/pets/3"}, "http-response": {"status": 200, "body": {"id": "three", "name": "Kit"}}}""")
        val before = broken.readText()
        // The command exits 1 at the licence check, before writing.
        assertEquals(1, CommandLine(FixCommand()).execute("--spec-file", dir.resolve("pets.yaml").path))
        // The wrong example is left as it was.
        assertEquals(before, broken.readText())
    }

    @Test
    fun `fix writes unchanged templated values back as their templates and reports changed ones`() {
        val adapter = JsonValueAdapter()
        // Records that /name was rendered from Pet-{{id}} to Pet-1.
        val name = TemplateNodeTrace.InterpolatedTemplateNodeTrace<Value>(JsonPointer.compile("/name"), "Pet-{{id}}", emptyList(), "Pet-1")
        // Records that /tag was rendered from T-{{tag}} to T-1.
        val tag = TemplateNodeTrace.InterpolatedTemplateNodeTrace<Value>(JsonPointer.compile("/tag"), "T-{{tag}}", emptyList(), "T-1")
        val index = TemplateTraceIndex<Value>().withNode(name).withNode(tag)
        // The fixed document keeps Pet-1 for name but has T-2 for tag.
        val fixed = JSONObjectValue(mapOf("name" to StringValue("Pet-1"), "tag" to StringValue("T-2")))

        // Compares each traced value in the document with its rendering.
        val result = TemplateTraceCache(adapter).resolve(index, TemplateableDocument(fixed, adapter, "pet.json"))

        val root = result.writeBackDocument.root as JSONObjectValue
        // An unchanged value goes back to its template.
        assertEquals(StringValue("Pet-{{id}}"), root.jsonObject["name"])
        // A changed value is written as its new text.
        assertEquals(StringValue("T-2"), root.jsonObject["tag"])
        // Only the tag change is reported.
        assertEquals(1, result.issues.size)
    }
}
