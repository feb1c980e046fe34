/*
 * Functional callback interface, usable as a lambda, that receives a GrpcTestResultRecord for an
 * exchange.
 */
package io.ralraro.grpc.api

import io.ralraro.grpc.coverage.GrpcTestResultRecord

fun interface GrpcMockListener {
    fun onExchange(event: GrpcTestResultRecord)
}
