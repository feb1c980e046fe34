/*
 * Pairs a value with the integer index it has in the payload.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.value.Value

data class ArrayItem(val payloadIndex: Int, val value: Value)
