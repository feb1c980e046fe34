package io.ralraro.openapi.example

// Program object missing from the parts: io.ralraro.openapi.example.ErrorMessages (written from its callers).
object ErrorMessages {
    /** Put between the context of an error and its message. */
    fun prefix(): String = " "
}
