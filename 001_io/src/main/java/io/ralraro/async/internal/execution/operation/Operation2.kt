package io.ralraro.async.internal.execution.operation

/** The callers' name for [Operation]. */
typealias Operation2 = Operation
