package io.ralraro.async.example

/** One message direction an example file declares ("receive", "send", "retry", "dlq") and its channel. */
data class ExternalisedExampleOperation(
    val direction: String,
    val topic: String,
)
