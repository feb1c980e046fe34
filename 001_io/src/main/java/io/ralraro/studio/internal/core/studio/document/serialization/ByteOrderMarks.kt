/*
 * Defines the byte order mark character that is detected in source text and restored on output.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

internal const val BYTE_ORDER_MARK = "\uFEFF"
