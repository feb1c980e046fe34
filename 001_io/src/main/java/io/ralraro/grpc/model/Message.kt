/*
 * Models a protobuf message read by the Wire schema parser, turning its fields and each oneOf
 * group into plain data classes. A oneOf becomes a nested Message that holds that group's fields,
 * so callers can walk fields and oneOfs the same way. The qualified name joins package and message
 * name, and both name matching and the well-known-type check accept either form.
 */
package io.ralraro.grpc.model

import com.squareup.wire.schema.internal.parser.MessageElement
import com.squareup.wire.schema.internal.parser.OneOfElement
import io.ralraro.grpc.proto.constants.WellKnownTypes

data class Message(
    val name: String,
    val fields: List<MessageField>,
    val oneOfs: List<Message> = emptyList(),
    val packageName: String? = null
) {
    /**
     * A null or blank package yields the bare name; package "a.b" with name "C" gives "a.b.C".
     */
    val fullName = if (packageName.isNullOrBlank()) name else "$packageName.$name"

    fun matches(other: String): Boolean {
        return other == this.name || other == this.fullName
    }

    fun isWellKnownType(): Boolean {
        return WellKnownTypes.isWellKnownType(this.name) || WellKnownTypes.isWellKnownType(this.fullName)
    }

    companion object {
        fun fromElement(element: MessageElement, packageName: String?): Message = fromMessageElement(element, packageName)

        fun fromMessageElement(element: MessageElement, packageName: String?): Message {
            val name = element.name

            val fields = element.fields.map { field ->
                MessageField(field.name, field.type, field.label?.name, field.options)
            }

            val oneOfs: List<Message> = element.oneOfs.map { oneOfElement ->
                fromOneOfElement(oneOfElement, packageName)
            }

            return Message(name, fields, oneOfs, packageName)
        }

        private fun fromOneOfElement(element: OneOfElement, packageName: String?): Message {
            val fields = element.fields.map { field ->
                MessageField(field.name, field.type, field.label?.name, field.options)
            }

            // A oneOf group gets no oneOfs of its own and shares the enclosing message's package.
            return Message(element.name, fields, packageName = packageName)
        }
    }
}
