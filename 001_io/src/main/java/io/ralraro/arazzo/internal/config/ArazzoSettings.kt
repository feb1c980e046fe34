package io.ralraro.arazzo.internal.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.arazzo.internal.profile.ProfileResolver
import io.ralraro.arazzo.internal.profile.ResolvedProfileSettings
import io.ralraro.arazzo.internal.profile2.ProfileBindingContext
import io.ralraro.arazzo.internal.profile2.ProfileSection
import io.ralraro.arazzo.internal.security.SecurityPartial
import io.ralraro.arazzo.internal.vault.profile.HashicorpVaultPartial
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * An explicit null for vault, security or baseUrls fails parsing instead of taking the default.
 * Vault and security are read but never written back out.
 */
data class ArazzoSettings @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @param:JsonProperty("vault") @field:JsonProperty("vault") @param:JsonSetter(nulls = Nulls.FAIL) @get:JsonIgnore val vaultProfiles: ProfileSection<HashicorpVaultPartial>? = null,
    @param:JsonProperty("security") @field:JsonProperty("security") @param:JsonSetter(nulls = Nulls.FAIL) @get:JsonIgnore val securityProfiles: ProfileSection<SecurityPartial>? = null,
    @param:JsonProperty("baseUrls") @field:JsonProperty("baseUrls") @param:JsonSetter(nulls = Nulls.FAIL) val baseUrls: Map<String, String> = emptyMap(),
) {
    constructor(baseUrls: Map<String, String>) : this(null, null, baseUrls)

    /**
     * The resolver is built once, on first validate or createExecutor call, from this instance's
     * profiles.
     */
    private val lazyRuntime = lazy { createRuntime(this) }
    private val runtime: ProfileResolver
        get() = lazyRuntime.value

    fun <T> withMappers(block: (ObjectMapper, ObjectMapper) -> T): T = block(jsonMapper, yamlMapper)

    fun validate(): Result = runtime.validate()

    fun hasSettings(): Boolean = vaultProfiles != null || securityProfiles != null || baseUrls.isNotEmpty()

    fun createExecutor(context: ProfileBindingContext, scheme: OpenAPISecurityScheme? = null): ResolvedProfileSettings =
        runtime.resolve(context, scheme)

    companion object {
        // Both mappers are shared by every Settings instance and created on first use.
        private val jsonMapper by lazy(::createJsonMapper)
        private val yamlMapper by lazy(::createYamlMapper)

        fun parseSerialized(serialized: String): ArazzoSettings = withErrorContext("Failed to parse Arazzo config from serialized value") {
            serialized.deserialize()
        }

        fun fromConfig(config: RalraroConfig, file: File): ArazzoSettings =
            withErrorContext("Failed to parse Arazzo config for workflow '${file.path}' from Ralraro config") {
                config.loadFromSpecConfig(file)
            }

        // Parsed settings must also pass validation. Jackson, contract and illegal-argument
        // failures are rethrown as a ContractException carrying the context message.
        private fun withErrorContext(message: String, block: () -> ArazzoSettings): ArazzoSettings = try {
            block().also { it.validate().throwOnFailure() }
        } catch (exception: ContractException) {
            throw ContractException(message, exceptionCause = exception)
        } catch (exception: JsonProcessingException) {
            throw ContractException(message, exceptionCause = exception)
        } catch (exception: IllegalArgumentException) {
            throw ContractException(message, exceptionCause = exception)
        }

        fun ArazzoSettings?.orDefault(): ArazzoSettings = this ?: ArazzoSettings()

        fun forSpec(config: RalraroConfig, file: File): ArazzoSettings = fromConfig(config, file)

        fun from(settings: ArazzoSettings?): ArazzoSettings = settings.orDefault()

        fun normalized(settings: ArazzoSettings?): ArazzoSettings = settings.orDefault()

        private fun String.deserialize(): ArazzoSettings {
            return yamlMapper.readValue(this, ArazzoSettings::class.java)
        }

        private fun RalraroConfig.loadFromSpecConfig(file: File): ArazzoSettings {
            // A file with no Arazzo test config gets empty settings.
            val testConfig = this.testConfigFor(file, SpecType.ARAZZO) ?: return ArazzoSettings()
            // Spec-level config takes precedence over the test-level config.
            val source = testConfig.spec?.config ?: testConfig.config
            // This copy uses ALWAYS inclusion so default-valued entries in the source survive
            // conversion to a tree. The shared NON_DEFAULT mapper would drop them, and copying
            // leaves it unchanged.
            val node = yamlMapper.copy()
                .setDefaultPropertyInclusion(JsonInclude.Include.ALWAYS)
                .valueToTree<JsonNode>(source)
            return yamlMapper.treeToValue(node, ArazzoSettings::class.java)!!
        }

        private fun createRuntime(settings: ArazzoSettings): ProfileResolver = ProfileResolver(
            settings.securityProfiles,
            settings.vaultProfiles,
        )

        private fun createJsonMapper(): ObjectMapper = ObjectMapper().configureMapper()

        // Output omits the "---" document start marker and native YAML type ids.
        private fun createYamlMapper(): ObjectMapper = ObjectMapper(
            YAMLFactory()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                .disable(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID),
        ).configureMapper()

        // NON_DEFAULT omits default-valued properties. For ConfigValue, AlwaysEqual drops nulls
        // and Defaults but keeps explicit Values.
        private fun ObjectMapper.configureMapper(): ObjectMapper {
            return this.registerKotlinModule()
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_DEFAULT)
                .also {
                    it.configOverride(ConfigValue::class.java)
                        .setIncludeAsProperty(
                            JsonInclude.Value.construct(
                                JsonInclude.Include.CUSTOM,
                                JsonInclude.Include.USE_DEFAULTS,
                                AlwaysEqual::class.java,
                                null,
                            ),
                        )
                }
        }
    }
}
