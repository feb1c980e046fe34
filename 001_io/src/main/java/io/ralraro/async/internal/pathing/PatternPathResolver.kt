/*
 * Walks a pattern tree along a parsed path and reports the pattern reached, with the resolver's
 * dictionary lookup path and whether that path marks it optional. resolve parses the path and
 * passes one iterator to resolveSegments, which dispatches on the pattern kind. Each step consumes
 * only its own segment, extends the resolver with the key it followed, and recurses with the same
 * iterator. Failures come out as exceptions from check, error or IllegalArgumentException.
 */
package io.ralraro.async.internal.pathing

import io.ralraro.core.KeyWithPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality

class PatternPathResolver {
    fun resolve(pattern: Pattern, path: String, resolver: Resolver): PatternEntry {
        val segments = PathSegment.parse(path)
        // The lookup path is first seeded with the root pattern's typeAlias, before any key is
        // added.
        return resolveSegments(pattern, segments.iterator(), resolver.updateLookupPath(pattern.typeAlias))
    }

    private fun resolveSegments(pattern: Pattern, segments: Iterator<PathSegment>, resolver: Resolver): PatternEntry {
        // The walk ends as soon as every segment is consumed, so the final pattern is returned
        // without going through cycle prevention.
        if (!segments.hasNext()) return pattern.toResult(resolver)

        return resolver.withCyclePrevention(pattern) { cyclePreventedResolver ->
            when (pattern) {
                is DeferredPattern -> resolveSegments(resolvedHop(pattern, resolver), segments, cyclePreventedResolver)
                is AnyPattern -> pattern.resolveAny(segments, cyclePreventedResolver)
                is JSONObjectPattern -> pattern.resolveObject(segments, cyclePreventedResolver)
                is JSONArrayPattern -> pattern.resolveArray(segments, cyclePreventedResolver)
                is ListPattern -> pattern.resolveList(segments, cyclePreventedResolver)
                is ScalarType -> pattern.resolveScalar(segments, cyclePreventedResolver)
                else -> pattern.resolveGeneric(segments, cyclePreventedResolver)
            }
        }
    }

    private fun ScalarType.resolveScalar(segments: Iterator<PathSegment>, resolver: Resolver): PatternEntry {
        // Fails if any segment remains; building the message calls next(), so the message shows
        // that pending segment.
        check(!segments.hasNext()) { "Unexpected path segment at scalar: '${segments.next()}'" }
        return this.toResult(resolver)
    }

    private fun JSONObjectPattern.resolveObject(segments: Iterator<PathSegment>, resolver: Resolver): PatternEntry {
        val segment: PathSegment.KeySegment = segments.nextSegment()

        val key = segment.key
        // Keys are compared after withoutOptionality, so a path segment matches a key declared
        // optional without naming its marker.
        val child = pattern.entries.firstOrNull { withoutOptionality(it.key) == key }
            ?: error("Key not found: $key")

        // The declared key, not the stripped one, extends the lookup path.
        val childResolver = resolver.withKey(KeyWithPattern(child.key, child.value))
        return resolveSegments(child.value, segments, childResolver)
    }

    private fun ListPattern.resolveList(segments: Iterator<PathSegment>, resolver: Resolver): PatternEntry {
        val segment: PathSegment.IndexSegment = segments.nextSegment()
        val index = segment.index

        // TODO: ListPattern should take index into consideration
        val childResolver = resolver.withKey(KeyWithPattern("[*]", this.pattern))
        return resolveSegments(this.pattern, segments, childResolver)
    }

    private fun JSONArrayPattern.resolveArray(segments: Iterator<PathSegment>, resolver: Resolver): PatternEntry {
        val segment: PathSegment.IndexSegment = segments.nextSegment()
        val index = segment.index
        // Each array position has its own pattern; getOrNull turns a negative or too-large index
        // into an error, e.g. index 2 on two patterns.
        val child = pattern.getOrNull(index) ?: error("Index out of bounds: $index")
        // TODO: ArrayPattern should take index into consideration
        return resolveSegments(child, segments, resolver.withKey(KeyWithPattern("[*]", child)))
    }

    private fun AnyPattern.resolveAny(segments: Iterator<PathSegment>, resolver: Resolver): PatternEntry {
        // Copies the remaining segments into a list so each candidate can start from a fresh
        // iterator; the shared iterator is used up here.
        val remaining = segments.asSequence().toList()
        for (candidate in pattern) {
            try {
                // The first candidate that resolves without throwing wins, so candidate order
                // decides; any failure is logged at debug level and the next candidate is tried.
                return resolveSegments(candidate, remaining.iterator(), resolver)
            } catch (e: Throwable) {
                logger.debug(e)
                // try next candidate
            }
        }

        // Thrown when no candidate resolves, including when the candidate list is empty.
        throw IllegalArgumentException("Cant find any pattern matching the provided path")
    }

    private fun Pattern.resolveGeneric(segments: Iterator<PathSegment>, resolver: Resolver): PatternEntry {
        // A pattern kind this resolver cannot descend into is accepted only as the end of the
        // path.
        if (!segments.hasNext()) return this.toResult(resolver)
        error("Unexpected generic value: ${this::class.simpleName}, can't process")
    }

    /**
     * isOptional is true when the lookup path contains "?" or "[*]".
     */
    private fun Pattern.toResult(resolver: Resolver) = PatternEntry(
        pattern = this,
        path = resolver.dictionaryLookupPath,
        isOptional = resolver.hasWildcard()
    )

    private fun Resolver.withKey(key: KeyWithPattern): Resolver {
        return updateLookupPath(null, key)
    }

    private fun Resolver.hasWildcard(): Boolean {
        return dictionaryLookupPath.contains("?") || dictionaryLookupPath.contains("[*]")
    }
}
