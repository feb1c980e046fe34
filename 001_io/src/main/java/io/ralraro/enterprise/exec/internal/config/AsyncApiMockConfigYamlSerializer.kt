/*
 * Writes an AsyncApiMockConfig to YAML or JSON as one flat object. The optional type comes first,
 * followed by every config map entry as a sibling field. Type-aware serialization delegates to the
 * plain path, so no type id or wrapper is ever emitted.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import io.ralraro.core.config.v3.components.runOptions.AsyncApiMockConfig

internal object AsyncApiMockConfigYamlSerializer : JsonSerializer<AsyncApiMockConfig>() {
    override fun serialize(value: AsyncApiMockConfig, generator: JsonGenerator, serializers: SerializerProvider) {
        generator.writeStartObject()
        // When type or its value is null, the type field is left out entirely rather than written
        // as null.
        value.type?.value?.let { generator.writeStringField("type", it) }
        // Entries follow the map's iteration order, and each value goes through Jackson's normal
        // serialization.
        value.config.forEach { (key, configValue) -> generator.writeObjectField(key, configValue) }
        generator.writeEndObject()
    }

    /**
     * The typeSerializer is ignored, so polymorphic typing settings do not change the output.
     */
    override fun serializeWithType(
        value: AsyncApiMockConfig,
        generator: JsonGenerator,
        serializers: SerializerProvider,
        typeSerializer: TypeSerializer
    ) = serialize(value, generator, serializers)
}
