/*
 * Models the root of an Arazzo document and converts it to and from JSON or YAML files. Reading
 * picks a shared companion mapper by the file's lowercase extension. read runs file and schema
 * checks before parsing; readPartial parses directly. The same mappers serve the dump methods, so
 * any change to their setup affects reading and writing alike.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.arazzo.internal.cli.JsonIgnoreMixin
import io.ralraro.arazzo.internal.parser.SpecValidator
import io.ralraro.core.log.logger
import io.swagger.v3.oas.models.media.Schema
import java.io.File
import kotlin.io.extension

data class ArazzoObject(
    @JsonProperty("arazzo", required = true)
    val arazzo: String,
    @JsonProperty("info", required = true)
    val info: InfoObject? = null,
    @JsonProperty("sourceDescriptions", required = true)
    val sourceDescriptions: List<SourceDescriptionObject>,
    @JsonProperty("workflows", required = true)
    val workflows: List<WorkflowObject>,
    @JsonProperty("components", required = false)
    val components: ComponentsObject? = null,
    @JsonIgnore
    private val extensions: Extensions = Extensions()
): HasExtensions {
    companion object {
        /**
         * YAML output leaves out the leading document marker and writes type ids as ordinary
         * properties instead of YAML tags.
         */
        private val yamlFactory = YAMLFactory()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)
        private val jsonMapper = ObjectMapper().setupMapper()
        private val yamlMapper = ObjectMapper(yamlFactory).setupMapper()

        fun read(file: File): ArazzoObject {
            // Validation runs first, so a file that fails any check throws
            // IllegalArgumentException and is never parsed.
            validateArazzoFile(file)
            val mapper = when (file.extension.lowercase()) {
                "json" -> jsonMapper
                "yml", "yaml" -> yamlMapper
                else -> throw IllegalArgumentException("Unsupported file format: ${file.extension}")
            }
            return mapper.readValue(file, ArazzoObject::class.java)
        }

        /**
         * Does not check the file or the schema, so a missing file or a document that breaks the
         * schema fails only through the mapper.
         */
        fun readPartial(file: File): ArazzoObject {
            val mapper = when (file.extension.lowercase()) {
                "json" -> jsonMapper
                "yml", "yaml" -> yamlMapper
                else -> throw IllegalArgumentException("Unsupported file format: ${file.extension}")
            }
            return mapper.readValue(file, ArazzoObject::class.java)
        }

        private fun ObjectMapper.setupMapper(): ObjectMapper {
            // NON_EMPTY drops null fields and empty strings, lists and maps from output. The mixin
            // puts JsonIgnoreMixin's annotations onto the swagger Schema class.
            return this
                .registerKotlinModule()
                .setSerializationInclusion(JsonInclude.Include.NON_EMPTY)
                .addMixIn(Schema::class.java, JsonIgnoreMixin::class.java)
        }

        /**
         * Checks run in order: existence, readability, regular file, extension, then schema. Each
         * failure is logged and thrown, so only the first failing check is reported.
         */
        private fun validateArazzoFile(file: File) {
            if (!file.exists()) {
                logger.log("Arazzo file does not exist: ${file.absolutePath}")
                throw IllegalArgumentException("Arazzo file does not exist: ${file.absolutePath}")
            }
            if (!file.canRead()) {
                logger.log("Arazzo file is not readable: ${file.absolutePath}")
                throw IllegalArgumentException("Arazzo file is not readable: ${file.absolutePath}")
            }
            if (!file.isFile) {
                logger.log("Arazzo file is not a regular file: ${file.absolutePath}")
                throw IllegalArgumentException("Arazzo file is not a regular file: ${file.absolutePath}")
            }
            val supportedExtensions = listOf("json", "yaml", "yml")
            if (file.extension.lowercase() !in supportedExtensions) {
                logger.log("Unsupported Arazzo file format: ${file.extension}")
                throw IllegalArgumentException("Unsupported Arazzo file format: ${file.extension}")
            }
            // Every schema error is logged between boundary lines, and then one exception is
            // thrown with the count. For example, three errors produce three logged blocks and the
            // message "3 error(s)".
            val errors = SpecValidator.validateFile(file)
            if (errors.isNotEmpty()) {
                errors.forEach { error ->
                    logger.boundary()
                    logger.log("Validation error at '${error.evaluationPath}': [${error.type}] ${error.message}")
                    logger.boundary()
                }
                throw IllegalArgumentException("Arazzo file validation failed with ${errors.size} error(s).")
            }
            logger.log("Arazzo file validated successfully: ${file.absolutePath}")
        }
    }

    fun dumpToJson(): String {
        val jsonString = jsonMapper.writeValueAsString(this)
        // This is a plain text replacement over the whole output, so every occurrence of the
        // string is rewritten, not only reference values.
        return jsonString.replace("#/components/schemas", "#/components/inputs")
    }

    fun dumpToYaml(): String {
        val yamlString = yamlMapper.writeValueAsString(this)
        return yamlString.replace("#/components/schemas", "#/components/inputs")
    }

    fun updateElseAdd(workflowObject: WorkflowObject): ArazzoObject {
        var isUpdated = false
        // Every workflow whose id matches is replaced, so duplicate ids are all overwritten. If
        // nothing matches, the new workflow is appended at the end.
        val updatedWorkflows = workflows.map { wf ->
            if (wf.workflowId == workflowObject.workflowId) {
                isUpdated = true
                workflowObject
            } else {
                wf
            }
        }

        // copy passes the same extensions holder to the new instance, so extensions set later on
        // either object are seen by both.
        return copy(workflows = if (isUpdated) updatedWorkflows else workflows + workflowObject)
    }

    /**
     * During reading, Jackson sends each key that has no matching property to this method.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: Any?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, Any?> {
        return extensions.getExtensions()
    }
}
