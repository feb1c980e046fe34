package io.ralraro.async.internal.coverage

/** The callers' name for [AsyncAPIOperationWithAction]. */
typealias AsyncOperationAction = AsyncAPIOperationWithAction
