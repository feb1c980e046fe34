/*
 * Names the three kinds of element that can own a media type.
 */
package io.ralraro.linter.internal.engine.tree

internal enum class MediaTypeOwner { PARAMETER, REQUEST_BODY, RESPONSE }
