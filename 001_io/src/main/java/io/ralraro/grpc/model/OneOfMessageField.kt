/*
 * Holds a name with its list of MessageField entries; equality compares both.
 */
package io.ralraro.grpc.model

data class OneOfMessageField(
    val name: String,
    val fields: List<MessageField>
)
