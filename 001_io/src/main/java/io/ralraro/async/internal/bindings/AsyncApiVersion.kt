/*
 * Lists the two AsyncAPI major versions, V2 and V3, as enum constants.
 */
package io.ralraro.async.internal.bindings

enum class AsyncApiVersion {
    V2,
    V3;
}
