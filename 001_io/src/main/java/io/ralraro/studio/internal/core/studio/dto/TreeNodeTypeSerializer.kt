/*
 * Converts each TreeNodeType to and from one plain string. serialize writes a name chosen per
 * variant. deserialize reads the string and looks it up in typeFactories, a map built once from
 * every enum entry, whose factory rebuilds the variant. A value round-trips only when both
 * directions produce the same string for it.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TreeNodeTypeSerializer : KSerializer<TreeNodeType> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("TreeNodeType", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): TreeNodeType {
        val value = decoder.decodeString()
        // A string with no entry in typeFactories throws, so any newly added variant also needs a
        // put in typeFactories.
        return typeFactories[value]?.invoke()
            ?: throw Exception("Unknown node type: $value")
    }

    override fun serialize(encoder: Encoder, value: TreeNodeType) {
        when (value) {
            TreeNodeType.Folder -> encoder.encodeString("folder")
            TreeNodeType.Operation -> encoder.encodeString("operation")
            is TreeNodeType.File -> fileTypeSerializer.serialize(encoder, value.fileType)
            is TreeNodeType.Method -> methodTypeSerializer.serialize(encoder, value.methodType)
            is TreeNodeType.Action -> encoder.encodeString(value.actionType.name.lowercase())
            is TreeNodeType.Rpc -> encoder.encodeString(value.cardinality.treeType)
            is TreeNodeType.GraphQLOperation -> encoder.encodeString(value.operationType.treeType)
        }
    }

    /**
     * Declared before typeFactories because object properties initialize in order and the map
     * builder reads this serializer's descriptor.
     */
    private val fileTypeSerializer = TreeNodeType.FileType.serializer()
    private val methodTypeSerializer = TreeNodeType.MethodType.serializer()

    /**
     * Keys are the strings serialize writes; if two groups produce the same key, the later put
     * overwrites the earlier one.
     */
    private val typeFactories: Map<String, () -> TreeNodeType> = buildMap {
        put("folder") { TreeNodeType.Folder }
        put("operation") { TreeNodeType.Operation }

        // Names come from the enum descriptor by ordinal, so they match the element names
        // fileTypeSerializer writes.
        TreeNodeType.FileType.entries.forEach { fileType ->
            put(fileTypeSerializer.descriptor.getElementName(fileType.ordinal)) { TreeNodeType.File(fileType) }
        }

        TreeNodeType.MethodType.entries.forEach { methodType ->
            put(methodType.name.lowercase()) { TreeNodeType.Method(methodType) }
        }

        TreeNodeType.ActionType.entries.forEach { actionType ->
            put(actionType.name.lowercase()) { TreeNodeType.Action(actionType) }
        }

        TreeNodeType.RpcCardinality.entries.forEach { cardinality ->
            put(cardinality.treeType) { TreeNodeType.Rpc(cardinality) }
        }

        TreeNodeType.GraphQLOperationType.entries.forEach { operationType ->
            put(operationType.treeType) { TreeNodeType.GraphQLOperation(operationType) }
        }
    }
}
