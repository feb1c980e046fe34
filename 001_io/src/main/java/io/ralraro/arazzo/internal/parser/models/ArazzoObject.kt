/*
 * Models the root of an Arazzo document and moves it between files or strings and JSON or YAML
 * text, using two Jackson mappers that share one setup. read checks the file on disk and against
 * the Arazzo schema before parsing, while readPartial parses without either check. Top-level keys
 * that match no property are kept as extensions by the any-setter and any-getter pair, so they
 * survive a read followed by a dump. Both dump methods rewrite schema references in the serialized
 * text. Validator errors are turned into numbered entries with a JSON Pointer location, either as
 * Result failures or as one exception message.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.networknt.schema.Error
import io.ralraro.arazzo.internal.commands.SchemaPropertyIgnores
import io.ralraro.arazzo.internal.parser.ArazzoValidator
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.swagger.v3.oas.models.media.Schema
import java.io.File

/**
 * Each property carries the same JsonProperty on the constructor parameter, field and getter, so
 * Jackson uses one name whichever of them it binds through; the dollar sign in the self name is
 * escaped so Kotlin does not read it as a template.
 */
data class ArazzoObject(
    @param:JsonProperty("arazzo", required = true) @field:JsonProperty("arazzo", required = true) @get:JsonProperty("arazzo", required = true) val arazzo: String,
    @param:JsonProperty("\$self", required = true) @field:JsonProperty("\$self", required = true) @get:JsonProperty("\$self", required = true) val self: String? = null,
    @param:JsonProperty("info", required = true) @field:JsonProperty("info", required = true) @get:JsonProperty("info", required = true) val info: InfoObject? = null,
    @param:JsonProperty("sourceDescriptions", required = true) @field:JsonProperty("sourceDescriptions", required = true) @get:JsonProperty("sourceDescriptions", required = true) val sourceDescriptions: List<SourceDescriptionObject>,
    @param:JsonProperty("workflows", required = true) @field:JsonProperty("workflows", required = true) @get:JsonProperty("workflows", required = true) val workflows: List<WorkflowObject>,
    @param:JsonProperty("components", required = false) @field:JsonProperty("components", required = false) @get:JsonProperty("components", required = false) val components: ComponentsObject? = null,
    @JsonIgnore private val extensions: Extensions = Extensions()
) : HasExtensions by extensions {
    /**
     * Jackson sends every key that matches no declared property here, and the value is stored in
     * the delegated extensions.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    /**
     * On output the stored extensions are flattened into the top-level object, next to the
     * declared properties.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }

    fun dumpToJson(): String {
        // The rewrite is a plain substring replace on the finished text, so any string value
        // containing that path changes as well, not only reference fields.
        return rewriteSchemaRefsToInputs(jsonMapper.writeValueAsString(this))
    }

    fun dumpToYaml(): String {
        return rewriteSchemaRefsToInputs(yamlMapper.writeValueAsString(this))
    }

    /**
     * Matches by workflowId. Given workflows [a, b], passing a new b gives [a, new b] with its
     * position kept; passing c gives [a, b, c]. The receiver is left unchanged, but copy reuses
     * the same Extensions instance, so both objects share extensions.
     */
    fun updateElseAdd(workflowObject: WorkflowObject): ArazzoObject {
        val isExisting = this.workflows.any { it.workflowId.equals(workflowObject.workflowId) }
        return this.copy(workflows = if (isExisting) this.workflows.map { if (it.workflowId.equals(workflowObject.workflowId)) workflowObject else it } else this.workflows + workflowObject)
    }

    companion object {
        fun read(file: File): ArazzoObject {
            // Any failed check throws IllegalArgumentException before Jackson reads the file.
            validateArazzoFile(file)

            // The extension match ignores case, so "YML" counts as YAML. validateArazzoFile
            // already rejects other extensions, so the else branch is not reached from here.
            return when (file.extension.lowercase()) {
                "json" -> jsonMapper.readValue(file, ArazzoObject::class.java)
                "yaml", "yml" -> yamlMapper.readValue(file, ArazzoObject::class.java)
                else -> throw IllegalArgumentException("Unsupported file format: ${file.extension}")
            }
        }

        fun readPartial(file: File): ArazzoObject {
            return when (file.extension.lowercase()) {
                "json" -> jsonMapper.readValue(file, ArazzoObject::class.java)
                "yaml", "yml" -> yamlMapper.readValue(file, ArazzoObject::class.java)
                else -> throw IllegalArgumentException("Unsupported file format: ${file.extension}")
            }
        }

        /**
         * fileExtension is compared without a leading dot, so ".json" falls through to the
         * exception.
         */
        fun readPartial(content: String, fileExtension: String): ArazzoObject {
            return when (fileExtension.lowercase()) {
                "json" -> jsonMapper.readValue(content, ArazzoObject::class.java)
                "yaml", "yml" -> yamlMapper.readValue(content, ArazzoObject::class.java)
                else -> throw IllegalArgumentException("Unsupported file format: $fileExtension")
            }
        }

        /**
         * Produces one Failure per validator error, numbered from 1, and combines them with
         * Result.fromResults.
         */
        fun validateSchema(file: File): Result {
            val errors = ArazzoValidator.validateFile(file)
            val results = errors.mapIndexed { index, error ->
                Result.Failure(
                    """
                    |${index + 1}. ${userFacingLocation(error)}
                    |Rule    : ${error.keyword}
                    |Message : ${error.message}
                    """.trimMargin()
                )
            }
            return Result.fromResults(results)
        }

        private fun setupMapper(objectMapper: ObjectMapper): ObjectMapper {
            return objectMapper
                .registerKotlinModule()
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY)
                .addMixIn(Schema::class.java, SchemaPropertyIgnores::class.java)
        }

        /**
         * The checks run in order (exists, readable, regular file, extension, schema). An existing
         * readable directory therefore fails at the regular-file check, and every failure is
         * logged before it is thrown.
         */
        private fun validateArazzoFile(file: File) {
            if (!file.exists()) {
                val message = "Arazzo file does not exist: ${file.absolutePath}"
                logger.log(message)
                throw IllegalArgumentException(message)
            }

            if (!file.canRead()) {
                val message = "Arazzo file is not readable: ${file.absolutePath}"
                logger.log(message)
                throw IllegalArgumentException(message)
            }

            if (!file.isFile) {
                val message = "Arazzo file is not a regular file: ${file.absolutePath}"
                logger.log(message)
                throw IllegalArgumentException(message)
            }

            val supportedExtensions = listOf("json", "yaml", "yml")
            if (file.extension.lowercase() !in supportedExtensions) {
                val message = "Unsupported Arazzo file format: ${file.extension}"
                logger.log(message)
                throw IllegalArgumentException(message)
            }

            val errors = ArazzoValidator.validateFile(file)
            if (errors.isNotEmpty()) {
                throw IllegalArgumentException(toArazzoValidationFailureMessage(errors, file))
            }

            logger.log("Arazzo file validated successfully: ${file.absolutePath}")
        }

        private fun toArazzoValidationFailureMessage(errors: List<Error>, file: File): String {
            val details = buildString {
                appendLine("Arazzo file validation failed: ${file.path}")
                appendLine("${errors.size} validation error(s) found:")
                errors.forEachIndexed { index, error ->
                    appendLine()
                    appendLine("${index + 1}. ${userFacingLocation(error)}")
                    appendLine("Rule    : ${error.keyword}")
                    appendLine("Message : ${error.message}")
                }
            }.trimEnd()
            return details
        }

        private fun userFacingLocation(error: Error): String {
            // A missing or blank instance location is reported as the document root "/".
            val base = error.instanceLocation?.toString()?.takeIf { it.isNotBlank() } ?: "/"

            val missingProperty = error.details?.get("property")?.toString()
            // A required error points at the object that lacks the property, so the property name
            // is appended; for example, base "/info" with property "title" gives "/info/title".
            return if (error.keyword == "required" && missingProperty != null) {
                appendJsonPointerSegment(base, missingProperty)
            } else {
                base
            }
        }

        private fun appendJsonPointerSegment(base: String, segment: String): String {
            // JSON Pointer escaping: '~' becomes "~0" and '/' becomes "~1"
            val escaped = segment
                .replace("~", "~0")
                .replace("/", "~1")

            // Escaping "~" first stops the "~1" produced for "/" from being escaped again: "a/b~c"
            // becomes "a~1b~0c". A root base gives "/a~1b~0c" rather than "//a~1b~0c".
            return when {
                base == "/" -> "/$escaped"
                else -> "$base/$escaped"
            }
        }

        private fun rewriteSchemaRefsToInputs(content: String): String {
            return content.replace("#/components/schemas", "#/components/inputs")
        }

        /**
         * YAML output omits the leading "---" document marker and native type ids.
         */
        private val yamlFactory: YAMLFactory = YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)

        /**
         * Both mappers are built once in the companion object and shared by every read and dump
         * call.
         */
        private val jsonMapper: ObjectMapper = setupMapper(ObjectMapper())
        private val yamlMapper: ObjectMapper = setupMapper(ObjectMapper(yamlFactory))
    }

}
