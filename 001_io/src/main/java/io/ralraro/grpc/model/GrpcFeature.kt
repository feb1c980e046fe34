package io.ralraro.grpc.model

/**
 * The services of one proto file, as loaded for validation and scenarios.
 */
typealias GrpcFeature = io.ralraro.grpc.internal.model.GrpcService
