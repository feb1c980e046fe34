package io.ralraro.async.internal.channel

/** The AsyncAPI 2.x specification, by the name the spec factory and Studio use. */
typealias ExchangeSpecification = io.ralraro.async.internal.bindings.AsyncApiSpecification
