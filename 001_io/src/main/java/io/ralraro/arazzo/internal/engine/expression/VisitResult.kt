package io.ralraro.arazzo.internal.engine.expression

private data class VisitResult<T>(val value: T)
