package io.ralraro.enterprise.matching

/**
 * A `contains` matcher was applied to an operand it cannot handle; [message] describes why.
 */
internal data class InvalidContainsOperand(val message: String) : ArraySliceKind
