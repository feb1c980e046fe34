package io.ralraro.openapi.common

// Program constant missing from the parts: io.ralraro.openapi.common.NEW_LINE (written from its callers).
val NEW_LINE: String = System.lineSeparator()
