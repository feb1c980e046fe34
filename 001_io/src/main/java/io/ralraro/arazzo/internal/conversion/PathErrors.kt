/*
 * Builds the readable messages that the path exceptions carry, and each public describe function
 * delegates to a private builder. Property and index messages name the parent segment by reparsing
 * the segment's source path. Missing-property messages add a fuzzy-matched suggestion and, for
 * short key sets, the list of keys.
 */
package io.ralraro.arazzo.internal.conversion

import io.ralraro.arazzo.internal.conversion.PointerSegment.IndexSegment
import io.ralraro.arazzo.internal.conversion.PointerSegment.KeySegment
import io.ralraro.core.fuzzy.FuzzyMatchResult
import io.ralraro.core.fuzzy.FuzzyMatcher
import io.ralraro.core.pattern.withoutOptionality
import kotlin.reflect.KClass

object PathErrors {

/**
 * Anonymous classes have no simpleName, so they fall back to "a path".
 */
private fun describeKind(kind: KClass<*>): String = when (kind) {
    KeySegment::class -> "an object property"
    IndexSegment::class -> "an array index"
    else -> kind.simpleName ?: "a path"
}

fun describeKindName(kind: KClass<*>): String = describeKind(kind)

private fun describeSegment(segment: PointerSegment): String = when (segment) {
    is KeySegment -> "object property '${segment.key}'"
    is IndexSegment -> "array index [${segment.index}]"
}

fun describeSegmentOf(segment: PointerSegment): String = describeSegment(segment)

private fun propertyNotFoundDetail(segment: KeySegment, keys: Set<String>): String {
    // Maps each optionality-stripped key back to its original spelling, so a fuzzy hit on the
    // stripped form is reported as written. Keys that strip to the same form keep the last one.
    val knownKeys = keys.associateBy { withoutOptionality(it) }
    val fuzzy = FuzzyMatcher.buildFuzzyMatcher { addFuzzyKeys(knownKeys, this) }

    // Only a FuzzyMatch yields a suggestion, and any other result leaves didYouMean null.
    val fuzzyMatchedKey = fuzzy.match(withoutOptionality(segment.key)).let {
        if (it is FuzzyMatchResult.FuzzyMatch) it.key else null
    }
    val didYouMean: String? = fuzzyMatchedKey?.let { knownKeys[it] }?.let { "Did you mean '$it'?" }

    // The list appears only for 1 to 8 keys, so 9 keys, or none, give no list. For example, keys b
    // and a that strip unchanged give "Available properties: a, b.".
    val available = keys
        .map { withoutOptionality(it) }
        .takeIf { it.size <= 8 && it.isNotEmpty() }
        ?.sorted()
        ?.joinToString(", ")
        ?.let { "Available properties: $it." }

    // Each hint that is present goes on its own line, with the did-you-mean line first.
    val suggestion = listOfNotNull(didYouMean, available).joinToString("\n")
    return """
        |Property '${segment.key}' was not found at '${parentSegmentName(segment)}'.
        |$suggestion
        """.trimMargin()
}

fun describePropertyNotFound(segment: KeySegment, keys: Set<String>): String =
    propertyNotFoundDetail(segment, keys)

private fun arrayIndexBoundsDetail(segment: IndexSegment, size: Int): String {
    val parent = parentSegmentName(segment)
    // An empty array gets its own wording, since a range [0..-1] means nothing. Size 3 instead
    // reports valid indexes [0..2].
    return if (size == 0) {
        """
            |Array index [${segment.index}] was requested at '$parent' but the array is empty.
        """.trimMargin()
    } else {
        """
            |Array index [${segment.index}] is out of bounds at '$parent'.
            |Array size is $size; valid indexes are [0..${size - 1}].
        """.trimMargin()
    }
}

fun describeArrayIndex(segment: IndexSegment, size: Int): String =
    arrayIndexBoundsDetail(segment, size)

private fun traverseBlockedDetail(segment: PointerSegment, blocked: String): String =
    """
        |Cannot traverse '${segment.location}' because '$blocked' was reached before the path ended.
    """.trimMargin()

fun describeTraverse(segment: PointerSegment, blocked: String): String =
    traverseBlockedDetail(segment, blocked)

private fun noAlternativeDetail(path: String): String =
    "No permitted pattern alternative can resolve path '$path'."

fun describeNoAlternative(path: String): String = noAlternativeDetail(path)

private fun unsupportedTypeDetail(type: String, path: String): String =
    "Cannot traverse path '$path' through unsupported value or pattern type '$type'."

fun describeUnsupportedType(type: String, path: String): String = unsupportedTypeDetail(type, path)

/**
 * The wording treats [size] as the append slot, so for size 2, writing [3] would skip a gap.
 */
private fun cannotModifyIndexDetail(segment: IndexSegment, size: Int, action: String): String =
    """
        |Cannot $action array index [${segment.index}] at '${parentSegmentName(segment)}'.
        |The array has size $size; indexes may be replaced or appended at [$size], but gaps cannot be skipped.
    """.trimMargin()

fun describeCannotModifyIndex(segment: IndexSegment, size: Int, action: String): String =
    cannotModifyIndexDetail(segment, size, action)

/**
 * The stated range ends at size, not size - 1, so size 3 reads [0..3], which counts the append
 * slot.
 */
private fun updateIndexDetail(segment: IndexSegment, size: Int): String =
    """
        |Cannot update array index [${segment.index}] at '${parentSegmentName(segment)}'.
        |The array has size $size; valid update indexes are [0..$size].
    """.trimMargin()

fun describeUpdateIndex(segment: IndexSegment, size: Int): String =
    updateIndexDetail(segment, size)

/**
 * Returns the location of the segment before the first one whose location matches this one. Index
 * 0 or no match (-1) gives a negative index, so getOrNull falls back to "<root>".
 */
private fun parentSegmentName(segment: PointerSegment): String {
    val segments = PointerSegment.parseSegments(segment.source)
    val index = segments.indexOfFirst { it.location == segment.location }
    return segments.getOrNull(index - 1)?.location ?: "<root>"
}

private fun addFuzzyKeys(knownKeys: Map<String, String>, builder: FuzzyMatcher.Companion.FuzzyBuilder) {
    builder.fromKeys(knownKeys.keys)
}
}
