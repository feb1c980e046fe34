/*
 * Declares an empty class with no members, state or behaviour.
 */
package io.ralraro.arazzo.internal.pattern.visitor

class PathSegmentStub {

}
