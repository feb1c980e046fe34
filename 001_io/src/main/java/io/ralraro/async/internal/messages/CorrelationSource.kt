package io.ralraro.async.internal.messages

/** The callers' name for [CorrelationLocation2]: where a correlation id is read from. */
typealias CorrelationSource = CorrelationLocation2
