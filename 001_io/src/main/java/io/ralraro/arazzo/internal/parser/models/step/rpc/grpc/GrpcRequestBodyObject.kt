package io.ralraro.arazzo.internal.parser.models.step.rpc.grpc
