/*
 * Tracks which files reference which, using two mirrored maps: dependencies holds each file's
 * outgoing references and dependents is the reverse index. updateDependencies keeps the two maps
 * consistent, and clearDependencies and removeTree reuse it with an empty set. The query methods
 * walk dependents outward to find every file affected by a change, including files under a
 * directory prefix.
 */
package io.ralraro.studio.internal.core.studio.watch

import java.nio.file.Path
import java.util.ArrayDeque
import java.util.Comparator

class DependencyGraph {
    // referenced file -> files that reference it
    private val dependents = mutableMapOf<Path, MutableSet<Path>>()
    // file -> files it references
    private val dependencies = mutableMapOf<Path, MutableSet<Path>>()

    fun updateDependencies(file: Path, referencedFiles: Set<Path>) {
        val oldDependencies = dependencies[file]?.toSet().orEmpty()
        (oldDependencies - referencedFiles).forEach { referencedFile ->
            dependents[referencedFile]?.apply {
                remove(file)
                // Empty buckets are dropped, so a file that nobody references any longer stops
                // appearing as a dependents key.
                if (isEmpty()) {
                    dependents.remove(referencedFile)
                }
            }
        }
        (referencedFiles - oldDependencies).forEach { referencedFile ->
            dependents.getOrPut(referencedFile) { mutableSetOf() }.add(file)
        }
        // The entry is stored even when empty, so a cleared file still counts for contains.
        dependencies[file] = referencedFiles.toMutableSet()
    }

    /**
     * The result includes file itself. For example, if A references B and B references C, then
     * findDependents(C) returns [A, B, C].
     */
    fun findDependents(file: Path): List<Path> = collectTransitive(setOf(file))

    fun clearDependencies(file: Path) {
        updateDependencies(file, emptySet())
    }

    fun contains(file: Path): Boolean = dependencies.containsKey(file) || dependents.containsKey(file)

    /**
     * Path.startsWith matches whole name elements, so /a/bc does not count as within /a/b.
     */
    fun containsWithin(path: Path): Boolean = allPaths.any { it == path || it.startsWith(path) }

    fun collectUnder(path: Path): List<Path> {
        val matching = allPaths.filter { it == path || it.startsWith(path) }.toSet()
        return collectTransitive(matching)
    }

    fun removeTree(path: Path) {
        // allPaths builds a fresh set, so clearing entries does not disturb this iteration.
        allPaths.filter { it == path || it.startsWith(path) }.forEach(::clearDependencies)
    }

    fun renamePath(oldPath: Path, newPath: Path) {
        if (oldPath == newPath) return
        if (!contains(oldPath)) return

        // Any existing entry for newPath is replaced by oldPath's references.
        val refs = dependencies.remove(oldPath).orEmpty().toMutableSet()
        dependencies[newPath] = refs

        refs.forEach { referenced ->
            dependents[referenced]?.let { referencing ->
                if (referencing.remove(oldPath)) {
                    referencing.add(newPath)
                }
            }
        }
    }

    fun clear() {
        dependencies.clear()
        dependents.clear()
    }

    /**
     * The deque is used as a queue, so the walk is breadth-first. The add check on result skips
     * repeats, so cycles end.
     */
    private fun collectTransitive(roots: Set<Path>): List<Path> {
        if (roots.isEmpty()) return emptyList()

        val result = linkedSetOf<Path>()
        val stack = ArrayDeque<Path>()

        val rootPaths = roots.toList()
        for (idx in rootPaths.indices) {
            stack.addLast(rootPaths[idx])
        }

        while (stack.isNotEmpty()) {
            val current = stack.removeFirst()
            if (!result.add(current)) continue

            val directDependents = dependents[current]
            if (directDependents.isNullOrEmpty()) continue

            val dependentPaths = directDependents.toList()
            for (idx in dependentPaths.indices) {
                stack.addLast(dependentPaths[idx])
            }
        }

        // Sorting by string form makes the order independent of discovery order.
        return result.sortedWith(PathComparator())
    }

    private val allPaths: Set<Path>
        get() = dependencies.keys + dependents.keys

    private class PathComparator : Comparator<Path> {
        override fun compare(a: Path, b: Path): Int = a.toString().compareTo(b.toString())
    }
}
