/*
 * Chooses which of three bundled Arazzo JSON Schemas, compiled under the draft 2020-12 dialect,
 * should check a document, based on its top-level arazzo field. The text is parsed with the
 * Jackson mapper for its format only to read that field. All three schemas are read from classpath
 * resources and compiled together on first use, then reused. A version of 1.0 or 1.0.x picks the
 * default schema, 1.2.x picks the 1.2 schema, and anything else, including a missing field, picks
 * the 1.1 schema.
 */
package io.ralraro.arazzo.internal.parser

import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.networknt.schema.InputFormat
import com.networknt.schema.Schema
import com.networknt.schema.SchemaRegistry
import com.networknt.schema.SpecificationVersion

internal object ArazzoSchemas {
    private val jsonMapper = JsonMapper.builder().build()
    private val yamlMapper = YAMLMapper.builder().build()

    private const val defaultSchemaPath = "/schemas/arazzo-specification-schema.json"
    private const val schema11Path = "/schemas/arazzo-specification-1_1_x-schema.json"
    private const val schema12Path = "/schemas/arazzo-specification-1_2_x-schema.json"

    private val schemaRegistry = SchemaRegistry.withDefaultDialect(SpecificationVersion.DRAFT_2020_12)

    /**
     * Lazy, so a missing resource shows up as the requireNotNull failure on the first selectSchema
     * call rather than when the object loads.
     */
    private val schemas by lazy { loadSchemas() }

    fun selectSchema(content: String, format: InputFormat): Schema {
        val arazzoVersion = readArazzoVersion(content, format)
        val schemaPath = when {
            isVersion1_0(arazzoVersion) -> defaultSchemaPath
            isVersion1_2(arazzoVersion) -> schema12Path
            else -> schema11Path
        }

        // getValue cannot miss, because every path the when can yield is one of the keys
        // loadSchemas builds.
        return schemas.getValue(schemaPath)
    }

    private fun readArazzoVersion(content: String, format: InputFormat): String {
        val mapper = when (format) {
            InputFormat.JSON -> jsonMapper
            InputFormat.YAML -> yamlMapper
        }

        return mapper.readTree(content).path("arazzo").asText()
    }

    private fun isVersion1_0(version: String): Boolean =
        version == "1.0" || version.startsWith("1.0.")

    private fun isVersion1_2(version: String): Boolean = version.startsWith("1.2.")

    private fun readResource(path: String): String {
        return requireNotNull(ArazzoSchemas::class.java.getResourceAsStream(path)) {
            "Resource not found: $path"
        }.bufferedReader().use { it.readText() }
    }

    private fun loadSchemas(): Map<String, Schema> {
        return listOf(defaultSchemaPath, schema11Path, schema12Path)
            .associateWith { schemaRegistry.getSchema(readResource(it)) }
    }
}
