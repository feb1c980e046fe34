/*
 * Pairs a text range with the default text to splice there.
 */
package io.ralraro.enterprise.engine.template.writeback.defaults

import io.ralraro.enterprise.template.TextRange

internal data class InterpolatedDefaultUpdate(val range: TextRange, val updatedDefault: String)
