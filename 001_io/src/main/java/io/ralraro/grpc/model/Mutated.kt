/*
 * Pairs a value of any type with text describing its mutation, empty by default.
 */
package io.ralraro.grpc.model

data class Mutated<T> (
    val value: T,
    val mutationDetail: String = "",
)
