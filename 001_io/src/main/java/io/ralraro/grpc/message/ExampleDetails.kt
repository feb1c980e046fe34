package io.ralraro.grpc.message

/**
 * An example attached to a message: key is the full method name ("pkg.Service/Rpc"), text the
 * example JSON, and jsonBody the request JSON of the example it came from, which pairs the request
 * and the response example of one externalised example.
 */
data class ExampleDetails(
    val kind: ExampleKind,
    val key: String,
    val text: String,
    val jsonBody: String,
    val description: String? = null,
)
