/*
 * Path exception whose message comes from PathErrors.describeTraverse.
 */
package io.ralraro.arazzo.internal.conversion

class WorkflowReference(segment: PointerSegment, name: String) : PathException(PathErrors.describeTraverse(segment, name))
