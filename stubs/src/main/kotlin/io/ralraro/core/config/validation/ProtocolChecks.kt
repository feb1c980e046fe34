// Stand-in for the missing shared library: the per-protocol part of io.ralraro.core.config.validation for version 3
// configs. It walks the services of the config and hands the run options of each specification to the
// ProtocolConfigValidator implementations registered through java.util.ServiceLoader.
package io.ralraro.core.config.validation

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.core.config.jsonConfigMapper
import io.ralraro.core.config.v3.ApplicableProtocolConfig
import io.ralraro.core.config.v3.Located
import io.ralraro.core.config.v3.ProtocolConfigValidator
import io.ralraro.core.config.v3.ValidationContext
import io.ralraro.core.config.v3.components.runOptions.ArazzoMockConfig
import io.ralraro.core.config.v3.components.runOptions.ArazzoTestConfig
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.AsyncApiTestConfig
import io.ralraro.core.config.v3.components.runOptions.IRunOptionSpecification
import io.ralraro.core.config.v3.components.runOptions.IRunOptions
import io.ralraro.core.config.v3.components.runOptions.OpenApiMockConfig
import io.ralraro.core.config.v3.components.runOptions.OpenApiRunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.OpenApiTestConfig
import io.ralraro.core.config.v3.components.runOptions.RunOptionsSpecifications
import io.ralraro.core.config.v3.components.runOptions.WsdlMockConfig
import io.ralraro.core.config.v3.components.runOptions.WsdlRunOptionsSpecifications
import io.ralraro.core.config.v3.components.services.SpecificationDefinition
import java.io.File
import java.util.ServiceLoader

internal object ProtocolChecks {
    private val validators: List<ProtocolConfigValidator> by lazy {
        val loaded = mutableListOf<ProtocolConfigValidator>()
        val iterator = ServiceLoader.load(ProtocolConfigValidator::class.java).iterator()
        while (true) {
            try {
                if (!iterator.hasNext()) break
                loaded += iterator.next()
            } catch (e: java.util.ServiceConfigurationError) {
                continue
            }
        }
        loaded
    }

    private class Walker(val root: JsonNode) {
        /** The node a "$ref" points to (or [node] itself) with the place it was written. */
        fun resolve(node: JsonNode?, context: ValidationContext): Pair<JsonNode, ValidationContext>? {
            var current = node ?: return null
            var currentContext = context
            var depth = 0
            while (current.has("\$ref") && depth++ < 10) {
                val ref = current["\$ref"].asText()
                if (!ref.startsWith("#/")) return null
                val parts = ref.removePrefix("#/").split('/')
                current = parts.fold(root as JsonNode?) { acc, part -> acc?.get(part) } ?: return null
                currentContext = parts.fold(ValidationContext()) { acc, part -> acc.child(part) }
            }
            return current to currentContext
        }
    }

    private fun runOptionsOf(protocol: String, node: JsonNode, test: Boolean): IRunOptions? {
        val type = when (protocol) {
            "openapi" -> if (test) OpenApiTestConfig::class.java else OpenApiMockConfig::class.java
            "asyncapi" -> if (test) AsyncApiTestConfig::class.java else AsyncApiMockConfig::class.java
            "arazzo" -> if (test) ArazzoTestConfig::class.java else ArazzoMockConfig::class.java
            "wsdl" -> WsdlMockConfig::class.java
            else -> return null
        }
        return runCatching { jsonConfigMapper.treeToValue(node, type) }.getOrNull()
    }

    private fun specEntries(options: IRunOptions): List<IRunOptionSpecification> = when (options) {
        is OpenApiTestConfig -> options.specs.orEmpty()
        is OpenApiMockConfig -> options.specs.orEmpty()
        is WsdlMockConfig -> options.specs.orEmpty()
        is AsyncApiMockConfig -> options.specs.orEmpty()
        is AsyncApiTestConfig -> options.specs.orEmpty()
        is ArazzoMockConfig -> options.specs.orEmpty()
        is ArazzoTestConfig -> options.specs.orEmpty()
        else -> emptyList()
    }

    private fun idOf(spec: IRunOptionSpecification): String? = when (spec) {
        is OpenApiRunOptionsSpecifications -> spec.spec.id
        is WsdlRunOptionsSpecifications -> spec.spec.id
        is RunOptionsSpecifications -> spec.spec.id
        else -> null
    }

    fun check(root: JsonNode, configDirectory: File): List<ConfigValidationOutput> {
        if (validators.isEmpty()) return emptyList()
        val walker = Walker(root)
        val services = mutableListOf<Triple<JsonNode?, ValidationContext, Boolean>>()
        services += Triple(root["systemUnderTest"]?.get("service"), ValidationContext().child("systemUnderTest").child("service"), true)
        root["dependencies"]?.get("services")?.forEachIndexed { i, entry ->
            services += Triple(entry["service"], ValidationContext().child("dependencies").child("services").child(i).child("service"), false)
        }
        val outputs = mutableListOf<ConfigValidationOutput>()
        services.forEach { (serviceNode, serviceContext, test) ->
            val (service, _) = walker.resolve(serviceNode, serviceContext) ?: return@forEach
            val (runOptions, runOptionsContext) = walker.resolve(serviceNode?.get("runOptions") ?: service["runOptions"], serviceContext.child("runOptions")) ?: return@forEach
            service["definitions"]?.forEach { definitionEntry ->
                val definition = walker.resolve(definitionEntry["definition"] ?: definitionEntry, serviceContext)?.first ?: return@forEach
                val directory = walker.resolve(definition["source"], serviceContext)?.first?.get("filesystem")?.get("directory")?.asText() ?: "."
                definition["specs"]?.forEach { specNode ->
                    val spec = if (specNode.isTextual) SpecificationDefinition.StringValue(specNode.asText())
                    else SpecificationDefinition.ObjectValue(SpecificationDefinition.Specification(specNode["spec"]?.get("id")?.asText() ?: specNode["id"]?.asText(), specNode["spec"]?.get("path")?.asText() ?: specNode["path"]?.asText().orEmpty()))
                    val specId = (spec as? SpecificationDefinition.ObjectValue)?.spec?.id
                    val file = File(File(configDirectory, directory), spec.path)
                    runOptions.fields().forEach { (protocol, optionsNode) ->
                        val (resolved, optionsContext) = walker.resolve(optionsNode, runOptionsContext.child(protocol)) ?: return@forEach
                        val options = runOptionsOf(protocol, resolved, test) ?: return@forEach
                        val entries = specEntries(options)
                        val index = entries.indexOfFirst { specId != null && idOf(it) == specId }
                        val applicable: ApplicableProtocolConfig<IRunOptions, IRunOptionSpecification> =
                            if (index >= 0) ApplicableProtocolConfig.Override(Located(options, optionsContext), Located(entries[index], optionsContext.child("specs").child(index)))
                            else ApplicableProtocolConfig.Global(Located(options, optionsContext))
                        validators.forEach { validator ->
                            outputs += try {
                                validator.validate(file, spec, applicable)
                            } catch (e: Exception) {
                                listOf(optionsContext.error(ConfigValidationSeverity.ERROR, "Could not check the $protocol options of ${spec.describeSpecification()}: ${e.message}"))
                            }
                        }
                    }
                }
            }
        }
        return outputs
    }
}
