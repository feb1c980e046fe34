package io.ralraro.async.internal.bindings.asyncapi

/** The AsyncAPI 3.0 specification, by the name the spec factory and Studio use. */
typealias AsyncApiSpecification = io.ralraro.async.internal.asyncapi.AsyncApiSpecification
