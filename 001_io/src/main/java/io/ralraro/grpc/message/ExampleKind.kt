/*
 * Marks whether an attached example is a request or a response.
 */
package io.ralraro.grpc.message

enum class ExampleKind {
    REQUEST_EXAMPLE,
    RESPONSE_EXAMPLE
}
