/*
 * Reports a path that no permitted pattern alternative can resolve.
 */
package io.ralraro.arazzo.internal.conversion

class NoPatternAlternativeException(path: String) : PathException(PathErrors.describeNoAlternative(path))
