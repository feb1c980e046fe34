/*
 * A message body holds either raw bytes or any native object.
 */
package io.ralraro.async.internal.messages

sealed interface MessageBody {
    data class BinaryBody(val bytes: ByteArray) : MessageBody
    data class NativeBody(val value: Any) : MessageBody
}
