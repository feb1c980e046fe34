package io.ralraro.grpc.model

typealias Message2 = Message
