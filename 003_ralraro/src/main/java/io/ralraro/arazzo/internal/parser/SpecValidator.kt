/*
 * Validates Arazzo document text, in YAML or JSON, against a JSON Schema 2020-12 schema and
 * returns the set of validation messages, empty when the text conforms. validateFile picks the
 * format from the file extension, reads the file and pairs it with the bundled schema text, which
 * is passed as the schema itself; validate compiles that schema anew on each call.
 */
package io.ralraro.arazzo.internal.parser

import com.networknt.schema.InputFormat
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import com.networknt.schema.ValidationMessage
import java.io.File

class SpecValidator(private val specText: String, private val inputFormat: InputFormat, private val schemaUri: String) {
    companion object {
        private const val SCHEMA_PATH = "/schemas/arazzo-specification-schema.json"
        /**
         * Read once when the companion initialises; a missing resource makes that initialisation
         * fail.
         */
        private val schemaText: String = requireNotNull(
            this::class.java.getResourceAsStream(SCHEMA_PATH)?.bufferedReader().use { it?.readText() }
        ) { "Resource not found: $SCHEMA_PATH" }

        fun validateFile(file: File): Set<ValidationMessage> {
            val fileFormat = resolveFormat(file)
            val fileText = file.readText()
            val validator = SpecValidator(fileText, fileFormat, schemaText)
            return validator.validate()
        }

        private fun resolveFormat(file: File): InputFormat {
            // Matching is case-insensitive, so "YML" counts as YAML.
            return when (file.extension.lowercase()) {
                "yaml", "yml" -> InputFormat.YAML
                "json" -> InputFormat.JSON
                else -> throw IllegalArgumentException("Unsupported file format: ${file.extension}")
            }
        }
    }

    fun validate(): Set<ValidationMessage> {
        val schema = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012).getSchema(schemaUri)
        return schema.validate(specText, inputFormat)
    }
}
