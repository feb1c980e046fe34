/*
 * Reads a Ralraro config file into a version-specific editable loader and writes edited configs
 * back out. load maps the given file to its config file path, then either parses an existing file
 * or creates an empty version 3 config. loadFile detects the version, builds a ConfigSubstitutor
 * from the raw tree and binds the template-resolved tree to a typed config, which it wraps in
 * ConfigV2Modifier or ConfigV3Modifier; version 1 configs go through the v2 modifier. Subclasses
 * serialize through writeConfig, which picks JSON or YAML by the config file's extension and hands
 * the substitutor to serializers as a writer attribute.
 */
package io.ralraro.studio.internal.core.studio.config2

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.ProxyConfig
import io.ralraro.core.config.ConfigTemplateUtils
import io.ralraro.core.config.EmptyConfigCollectionFilter
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v1.RalraroConfigV1
import io.ralraro.core.config.v2.RalraroConfigV2
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.core.config.v3.RalraroConfigV3Resolver
import io.ralraro.core.getConfigFilePath
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.config.editor.ConfigV3Modifier
import io.ralraro.studio.internal.core.studio.config.modifier.ConfigV2Modifier
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import java.io.File
import java.nio.file.Path

abstract class ConfigLoader {
    companion object factory {
        /**
         * YAML output has no leading document marker, quotes only where needed, no native type or
         * object id tags, and no wrapping of long strings.
         */
        private val yamlFactory = YAMLFactory().apply {
            disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID)
            disable(YAMLGenerator.Feature.USE_NATIVE_OBJECT_ID)
            disable(YAMLGenerator.Feature.SPLIT_LINES)
        }

        private val yamlMapper: ObjectMapper = createMapper(yamlFactory)
        private val jsonMapper: ObjectMapper = createMapper()

        /**
         * Only a YAMLFactory yields a YAML mapper; the no-argument default builds a plain JSON
         * mapper.
         */
        private fun createMapper(factory: Any? = null): ObjectMapper {
            val mapper = when (factory) {
                is YAMLFactory -> ObjectMapper(factory)
                else -> ObjectMapper()
            }

            // The later setDefaultPropertyInclusion call replaces this default, so on output
            // EmptyConfigCollectionFilter decides which values are left out.
            mapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY)
            // Unknown keys are ignored while binding, so configs with extra fields still load.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            // writeConfig always writes a JsonNode tree, so its output passes through this
            // serializer.
            mapper.registerKotlinModule().registerModule(
                SimpleModule().addSerializer(JsonNode::class.java, SubstitutingSerializer())
            )
            mapper.setDefaultPropertyInclusion(
                JsonInclude.Value.construct(JsonInclude.Include.CUSTOM, JsonInclude.Include.CUSTOM)
                    .withValueFilter(EmptyConfigCollectionFilter::class.java)
            )

            return mapper
        }

        /**
         * A missing receiver, a missing field or a non-object value yields a fresh node that is
         * not attached to the receiver, so writes to it do not reach the tree.
         */
        fun JsonNode?.getOrCreateObject(field: String): ObjectNode {
            val node = this?.get(field)

            if (node == null || !node.isObject) return yamlMapper.createObjectNode()
            return node as ObjectNode
        }

        /**
         * The check ignores case: "Config.JSON" gets the JSON mapper, and every other name,
         * including one with no extension, gets YAML.
         */
        private fun mapperFor(file: File): ObjectMapper {
            val name = file.name.lowercase()
            return when {
                name.endsWith(".json") -> jsonMapper
                else -> yamlMapper
            }
        }

        /**
         * If the resolved path exists but is a directory, the isFile check fails and a default
         * config is created instead.
         */
        fun load(file: File): ConfigLoader {
            val canonicalPath = file.canonicalPath
            val configFile = File(getConfigFilePath(canonicalPath))
            return when {
                configFile.exists() && configFile.isFile -> this.loadFile(configFile)
                else -> this.createDefault(configFile)
            }
        }

        fun loadFile(file: File): ConfigLoader {
            // The text is parsed with the YAML mapper whatever the file's extension.
            val node = this.yamlMapper.readTree(file.readText())
            // A version that matches none of the three branches ends in the ContractException
            // below.
            return when (node.parseVersion()) {
                RalraroConfigVersion.VERSION_1 -> {
                    // The substitutor reads the raw node, while binding uses the template-resolved
                    // copy.
                    val substitutor = ConfigSubstitutor.Factory.fromJson(node)
                    val v1 = yamlMapper.treeToValue(ConfigTemplateUtils.resolveTemplateValue(node), RalraroConfigV1::class.java)
                    ConfigV2Modifier.fromV1Config(v1, file, substitutor)
                }
                RalraroConfigVersion.VERSION_2 -> {
                    val substitutor = ConfigSubstitutor.Factory.fromJson(node)
                    val v2 = yamlMapper.treeToValue(ConfigTemplateUtils.resolveTemplateValue(node), RalraroConfigV2::class.java)
                    ConfigV2Modifier(v2, file, substitutor)
                }
                RalraroConfigVersion.VERSION_3 -> {
                    // When components is absent or not an object, the resolver gets an empty map
                    // along with the config file path.
                    val components = yamlMapper.convertValue(node.getOrCreateObject("components"), Map::class.java)
                    val resolver = RalraroConfigV3Resolver(components, file.toPath())
                    val substitutor = ConfigSubstitutor.Factory.build(node, resolver)
                    val v3 = yamlMapper.treeToValue(ConfigTemplateUtils.resolveTemplateValue(node), RalraroConfigV3::class.java)
                    ConfigV3Modifier(v3, file, substitutor)
                }
                else -> throw ContractException("Unsupported Ralraro config version")
            }
        }

        fun createDefault(file: File): ConfigLoader {
            // This only builds an in-memory config with no substitutions; nothing is written to
            // disk here.
            val v3 = io.ralraro.core.config.v3.RalraroConfigV3(version = io.ralraro.core.config.RalraroConfigVersion.VERSION_3)
            return ConfigV3Modifier(v3, file, ConfigSubstitutor.Factory.empty())
        }

        /**
         * Integer nodes and numeric text are accepted, so version: "2" gives 2, but version: 2.5
         * is neither, becomes null and is read as v1.
         */
        private fun JsonNode.parseVersion(): RalraroConfigVersion? {
            val version = when (val versionNode = this["version"]) {
                null -> null
                else -> when {
                    versionNode.isInt || versionNode.isLong -> versionNode.asInt()
                    versionNode.isTextual -> versionNode.asText().toIntOrNull()
                    else -> null
                }
            }

            // A missing or zero version is treated as the v1 format
            return when (version) {
                null, 0 -> RalraroConfigVersion.VERSION_1
                else -> RalraroConfigVersion.getByValue(version)
            }
        }
    }

    abstract val version: RalraroConfigVersion
    /**
     * Passed to the serializers on every write through writeConfig.
     */
    protected abstract val configSubstitution: ConfigSubstitutor
    /**
     * Its extension decides whether writeConfig emits JSON or YAML.
     */
    protected abstract val configFile: File

    abstract fun withProxy(proxyConfig: ProxyConfig): ConfigLoader
    abstract fun applyEdit(edit: ProvidedSpecSource): ConfigLoader
    abstract fun withSettings(settings: SpecSource): ConfigLoader
    /**
     * By default resolving needs no work and returns the same instance.
     */
    open fun resolve(): ConfigLoader = this

    abstract fun reload()
    abstract fun describe(): String
    /**
     * Returns a ConfigChange instead of a loader so a rename can also report Unchanged or Blocked.
     */
    abstract fun rename(path: RenamePathResolver): ConfigChange

    protected fun serializeV2(config: RalraroConfigV2): String {
        return this.writeConfig(config)
    }

    protected fun serializeV3(config: RalraroConfigV3): String {
        return this.writeConfig(config)
    }

    /**
     * Converting to a tree first routes the whole config through the JsonNode serializer, with the
     * substitutor available as SUBSTITUTION_ATTRIBUTE.
     */
    private fun writeConfig(config: Any): String {
        val mapper = mapperFor(this.configFile)
        val node = mapper.valueToTree<JsonNode>(config)
        return mapper.writer()
            .withAttribute(SUBSTITUTION_ATTRIBUTE, this.configSubstitution)
            .writeValueAsString(node)
    }

    /**
     * For example, " a\b " becomes "a/b".
     */
    protected fun String.normalizeSlashes(): String = trim().replace('\\', '/')

    /**
     * Dot segments are removed before the slashes are converted, so a/./b/../c becomes a/c.
     */
    protected fun Path.normalizePathSlashes(): String {
        return normalize().toString().replace('\\', '/')
    }

    protected fun File.toCanonicalOrAbsolute(): File {
        // If resolving the canonical file throws, for example on an I/O error, the absolute file
        // is returned instead.
        return runCatching { canonicalFile }.getOrElse { absoluteFile }
    }
}
