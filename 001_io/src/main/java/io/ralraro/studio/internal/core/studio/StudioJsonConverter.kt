package io.ralraro.studio.internal.core.studio

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.withCharsetIfNeeded
import io.ktor.serialization.ContentConverter
import io.ktor.serialization.jackson.JacksonConverter
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializerOrNull
import java.nio.charset.Charset

/**
 * Studio's JSON bodies: the Studio DTOs are kotlinx-serializable (some polymorphic, read by their
 * JSON content), so a type with a kotlinx serializer goes through it; any other type (plain maps
 * of values, library objects) goes through Jackson.
 */
internal class StudioJsonConverter(private val jackson: ContentConverter = JacksonConverter()) : ContentConverter {
    // The settings of Ktor's default JSON format.
    private val json = Json {
        encodeDefaults = true
        isLenient = true
        allowSpecialFloatingPointValues = true
        allowStructuredMapKeys = true
        prettyPrint = false
        useArrayPolymorphism = false
    }

    @Suppress("UNCHECKED_CAST")
    private fun serializerOf(typeInfo: TypeInfo): KSerializer<Any?>? =
        typeInfo.kotlinType?.let { runCatching { json.serializersModule.serializerOrNull(it) }.getOrNull() } as KSerializer<Any?>?

    override suspend fun serializeNullable(contentType: ContentType, charset: Charset, typeInfo: TypeInfo, value: Any?): OutgoingContent? {
        val serializer = serializerOf(typeInfo) ?: return jackson.serializeNullable(contentType, charset, typeInfo, value)
        return TextContent(json.encodeToString(serializer, value), contentType.withCharsetIfNeeded(charset))
    }

    override suspend fun deserialize(charset: Charset, typeInfo: TypeInfo, content: ByteReadChannel): Any? {
        val serializer = serializerOf(typeInfo) ?: return jackson.deserialize(charset, typeInfo, content)
        return json.decodeFromString(serializer, content.readRemaining().readText(charset))
    }
}
