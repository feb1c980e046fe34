/*
 * The four message directions DirectionalFailure uses to tag each failure.
 */
package io.ralraro.async.example

enum class ExampleMessageDirection {
    RECEIVE,
    SEND,
    RETRY,
    DLQ,
}
