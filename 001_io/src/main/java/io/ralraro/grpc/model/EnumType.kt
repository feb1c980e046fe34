/*
 * Holds a named enum with its constants mapped to integer values.
 */
package io.ralraro.grpc.model

data class EnumType(val name: String, val constants: Map<String, Int>)
