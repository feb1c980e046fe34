/*
 * Path exception whose message PathErrors builds from a key segment and keys.
 */
package io.ralraro.arazzo.internal.conversion

class UnknownKeysPathException(segment: PointerSegment.KeySegment, keys: Set<String>) :
    PathException(PathErrors.describePropertyNotFound(segment, keys))
