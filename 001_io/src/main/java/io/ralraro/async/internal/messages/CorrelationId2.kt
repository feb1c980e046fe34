package io.ralraro.async.internal.messages

/** The callers' name for [CorrelationId]. */
typealias CorrelationId2 = CorrelationId
