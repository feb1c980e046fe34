/*
 * Pairs a validation name with a key and its value.
 */
package io.ralraro.grpc.model

data class FieldValidation(val name: String, val value: Pair<String, Any>)
