/*
 * Walks a pattern tree along a parsed path and returns the pattern at its end, along with the
 * dictionary lookup path the Resolver built on the way. resolve parses the path once and seeds the
 * lookup path from the root's type alias. resolveNode dispatches on pattern kind and shares one
 * segment iterator with the helpers, each of which consumes the segment it steps through. Deferred
 * patterns are followed without consuming a segment, and every dead end throws.
 */
package io.ralraro.async.core.lookup

import io.ralraro.core.KeyWithPattern
import io.ralraro.core.Resolver
import io.ralraro.core.log.getLogger
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality

class PathResolver {
    fun resolve(pattern: Pattern, path: String, resolver: Resolver): CheckOutcome {
        val segments = PathSegment.parse(path)
        val rootResolver = resolver.updateLookupPath(pattern.typeAlias)
        return resolveNode(pattern, segments.iterator(), rootResolver)
    }

    private tailrec fun resolveNode(
        pattern: Pattern,
        path: Iterator<PathSegment>,
        resolver: Resolver
    ): CheckOutcome {
        // Running out of segments ends the walk at the current pattern whatever its kind, so a
        // path that stops at an object or list returns that object or list.
        if (!path.hasNext()) {
            return buildResult(pattern, resolver)
        }

        // Every branch continues with the Resolver handed to this block (it), not the outer
        // resolver.
        return resolver.withCyclePrevention(pattern) {
            when (pattern) {
                is DeferredPattern -> {
                    // A deferred reference is resolved one hop and dispatched again with the same
                    // iterator, so a chain of references takes several passes without consuming a
                    // segment.
                    resolveNode(
                        pattern = pattern.resolvedHop(resolver),
                        path = path,
                        resolver = it
                    )
                }

                is AnyPattern -> {
                    resolveAny(pattern, path, it)
                }

                is JSONObjectPattern -> {
                    resolveObject(pattern, path, it)
                }

                is JSONArrayPattern -> {
                    resolveArray(pattern, path, it)
                }

                is ListPattern -> {
                    resolveList(pattern, path, it)
                }

                is ScalarType -> {
                    resolveScalar(pattern, path, it)
                }

                else -> {
                    resolveGeneric(pattern, path, it)
                }
            }
        }
    }

    private fun resolveScalar(
        pattern: ScalarType,
        path: Iterator<PathSegment>,
        resolver: Resolver
    ): CheckOutcome {
        // resolveNode only dispatches here while segments remain, so a segment left after a
        // scalar, such as a key after a string field, is reported as an error.
        if (path.hasNext()) {
            throw IllegalStateException("Unexpected path segment at scalar: '${path.next()}'")
        }

        return buildResult(pattern, resolver)
    }

    private fun resolveObject(
        pattern: JSONObjectPattern,
        path: Iterator<PathSegment>,
        resolver: Resolver
    ): CheckOutcome {
        if (!path.hasNext()) {
            throw IllegalStateException("Unexpected end of path")
        }

        val segment = path.next()
        if (segment is PathSegment.Key) {
            val key = segment.key

            // Each declared key is compared to the segment after withoutOptionality, and the first
            // match wins; the lookup path below still receives entry.key as declared.
            val entry = pattern.pattern.entries.firstOrNull { withoutOptionality(it.key) == key }
                ?: throw IllegalStateException("Key not found: $key")

            val lookup = resolver.withKeyPattern(KeyWithPattern(entry.key, entry.value))
            return resolveNode(entry.value, path, lookup)
        }

        // Only Key segments can step into an object, so an Index segment here throws.
        throw IllegalStateException(
            "Unexpected path segment at: " +
                    "'$path', " +
                    "expected: ${PathSegment.Key::class.simpleName} " +
                    "got ${segment::class.simpleName}"
        )
    }

    private fun resolveList(
        pattern: ListPattern,
        path: Iterator<PathSegment>,
        resolver: Resolver
    ): CheckOutcome {
        if (!path.hasNext()) {
            throw IllegalStateException("Unexpected end of path")
        }

        when (val segment = path.next()) {
            is PathSegment.Index -> {
                val indexValue = segment.index

                // A list has one item pattern, so index 0 and index 5 lead to the same place, and
                // the step is recorded as [*] rather than the number, which makes hasWildcardPath
                // true.
                val lookup = resolver.withKeyPattern(KeyWithPattern("[*]", pattern.pattern))
                return resolveNode(pattern.pattern, path, lookup)
            }

            else -> {
                throw IllegalStateException(
                    "Unexpected path segment at: " +
                            "'$path', " +
                            "expected: ${PathSegment.Index::class.simpleName} " +
                            "got ${segment::class.simpleName}"
                )
            }
        }
    }

    private fun resolveArray(
        pattern: JSONArrayPattern,
        path: Iterator<PathSegment>,
        resolver: Resolver
    ): CheckOutcome {
        if (!path.hasNext()) {
            throw IllegalStateException("Unexpected end of path")
        }

        when (val segment = path.next()) {
            is PathSegment.Index -> {
                val index = segment.index
                // Array items are positional: index 2 picks the third item pattern, and getOrNull
                // turns a negative or too large index into this error; the lookup path still
                // records [*].
                val item = pattern.pattern.getOrNull(index) ?: throw IllegalStateException("Index out of bounds: $index")
                return resolveNode(item, path, resolver.withKeyPattern(KeyWithPattern("[*]", item)))
            }
            else -> throw IllegalStateException("Unexpected path segment at: '$path', expected: ${PathSegment.Index::class.simpleName} got ${segment::class.simpleName}")
        }
    }

    private fun resolveAny(
        pattern: AnyPattern,
        path: Iterator<PathSegment>,
        resolver: Resolver
    ): CheckOutcome {
        // The first option that resolves the remaining path wins; failures are only logged
        val remaining = path.asSequence().toList()
        // Copying the segments into remaining lets each option restart from the same segment, and
        // the return inside runCatching exits resolveAny itself, not just the lambda.
        pattern.pattern.forEach { option ->
            runCatching {
                return resolveNode(option, remaining.iterator(), resolver)
            }.onFailure {
                getLogger().debug(it)
            }
        }

        // Reached when every option threw, or at once when the AnyPattern has no options.
        throw IllegalArgumentException("Cant find any pattern matching the provided path")
    }

    private fun resolveGeneric(
        pattern: Pattern,
        path: Iterator<PathSegment>,
        resolver: Resolver
    ): CheckOutcome {
        // Other pattern kinds cannot be stepped into, so a leftover segment throws.
        if (!path.hasNext()) {
            return buildResult(pattern, resolver)
        }

        throw IllegalStateException("Unexpected generic value: ${pattern::class.simpleName}, can't process")
    }

    private fun buildResult(
        pattern: Pattern,
        resolver: Resolver
    ) = CheckOutcome(
        pattern = pattern,
        resolvedPath = resolver.dictionaryLookupPath,
        hasDictionaryWildcards = resolver.hasWildcardPath(),
    )

    private fun Resolver.withKeyPattern(keyWithPattern: KeyWithPattern): Resolver {
        return updateLookupPath(
            suffix = null,
            keyWithPattern = keyWithPattern
        )
    }

    private fun Resolver.hasWildcardPath(): Boolean {
        // True when the lookup path contains ? or [*], for example after any list or array step.
        return this.dictionaryLookupPath.contains("?") || this.dictionaryLookupPath.contains("[*]")
    }
}
