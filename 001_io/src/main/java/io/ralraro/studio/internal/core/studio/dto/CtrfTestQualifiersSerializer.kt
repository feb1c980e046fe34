/*
 * Maps CtrfTestQualifiers values to and from a single string for kotlinx serialization. The text
 * comes from the shared YAML mapper via serializedEnumValue and decodeEnumValue.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CtrfTestQualifiersSerializer : KSerializer<CtrfTestQualifiers> {
    /**
     * A primitive string descriptor makes formats emit a bare value instead of an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(CtrfTestQualifiers::class.simpleName!!, PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: CtrfTestQualifiers) {
        encoder.encodeString(value.serializedEnumValue())
    }

    override fun deserialize(decoder: Decoder): CtrfTestQualifiers {
        return decoder.decodeString().decodeEnumValue(CtrfTestQualifiers::class.java)
    }
}
