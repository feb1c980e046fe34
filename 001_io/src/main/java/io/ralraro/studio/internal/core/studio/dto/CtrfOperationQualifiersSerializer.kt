/*
 * Maps CtrfOperationQualifiers values to and from a single string for kotlinx serialization. The
 * text comes from the shared YAML mapper through serializedEnumValue and decodeEnumValue, so both
 * libraries agree on each constant's name.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CtrfOperationQualifiersSerializer : KSerializer<CtrfOperationQualifiers> {
    /**
     * A primitive string descriptor makes formats write a bare value instead of an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(CtrfOperationQualifiers::class.simpleName!!, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CtrfOperationQualifiers) {
        encoder.encodeString(value.serializedEnumValue())
    }

    override fun deserialize(decoder: Decoder): CtrfOperationQualifiers {
        // Reverses serialize, so a value round-trips only if the mapper reads back the name it
        // wrote.
        return decoder.decodeString().decodeEnumValue(CtrfOperationQualifiers::class.java)
    }
}
