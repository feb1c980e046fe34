/*
 * Pairs the mapping indent with the sequence indicator indent used by the YAML dumper.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

internal data class SourceIndentation(val mapping: Int, val sequence: Int)
