/*
 * Contract for objects that expose a single ConnectionHandler through handler.
 */
package io.ralraro.async.internal.client

interface HandlerProvider {
    val handler: ConnectionHandler
}
