/*
 * Exception for a path that cannot be traversed through a bodyless pattern.
 */
package io.ralraro.arazzo.internal.conversion

class BodylessPathException(path: String) :
    PathException("Cannot traverse '$path' through a bodyless pattern.")
