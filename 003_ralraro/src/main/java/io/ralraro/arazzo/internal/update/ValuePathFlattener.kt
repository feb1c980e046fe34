/*
 * Flattens a Value tree into a map from a joined path string to the value found at that path.
 * Object and array collectors first record the container itself through singleEntry. They then
 * recurse into each child with the path extended by the key, or by "[index]" for arrays. All
 * results are merged with putAll, so a later entry whose joined path equals an earlier one
 * replaces it. In PRIMITIVE mode containers and other values yield empty maps, leaving only scalar
 * leaves.
 */
package io.ralraro.arazzo.internal.update

import io.ralraro.arazzo.internal.path.joinPaths
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

internal class ValuePathFlattener(
    override val handler: ValueHandler<Map<String, Value>, List<String>> = TypeDispatcher(),
    private val mode: VisitMode = VisitMode.ALL
) : ValueVisitor<Map<String, Value>, List<String>> {

    /**
     * The root context holds no segments, so the top-level value is keyed by the fold's initial
     * "".
     */
    override val context: ValueVisitorContext<List<String>> = ValueVisitorContext(emptyList())

    override fun visit(
        value: Value,
        path: ValueVisitorContext<List<String>>
    ): Map<String, Value> = super.visit(value, path)

    override fun visitScalar(value: ScalarValue, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        collectScalar(value, path)

    override fun visitObject(value: JSONObjectValue, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        collectObject(value, path)

    override fun visitArray(value: JSONArrayValue, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        collectArray(value, path)

    override fun visitOther(value: Value, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        leafMap(value, path)

    fun collectScalar(value: ScalarValue, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        singleEntry(value, path)

    fun collectObject(value: JSONObjectValue, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        buildMap {
            putAll(singleEntry(value, path))
            // Each child gets its own extended context. For example, key "a" then array index 0
            // gives the segments ["a", "[0]"], which joinPath folds into one key.
            value.jsonObject.forEach { (key, child) ->
                putAll(visit(child, PathBuilder.appendKey(path, key)))
            }
        }

    fun collectArray(value: JSONArrayValue, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        buildMap {
            putAll(singleEntry(value, path))
            value.list.forEachIndexed { index, child ->
                putAll(visit(child, PathBuilder.appendKey(path, "[$index]")))
            }
        }

    fun leafMap(value: Value, path: ValueVisitorContext<List<String>>): Map<String, Value> =
        singleEntry(value, path)

    // In PRIMITIVE mode only scalar values are recorded under their path.
    private fun singleEntry(value: Value, path: ValueVisitorContext<List<String>>): Map<String, Value> {
        if (mode == VisitMode.PRIMITIVE && value !is ScalarValue) return emptyMap()
        return mapOf(PathBuilder.joinPath(path) to value)
    }

    internal companion object PathBuilder {
        /**
         * Folds the segments left to right with joinPaths, starting from "", so an empty list
         * gives "".
         */
        fun joinPath(path: ValueVisitorContext<List<String>>): String =
            path.data.fold("") { acc, segment -> acc.joinPaths(segment) }

        /**
         * List + builds a new list, so the caller's context is unchanged and sibling children
         * never see each other's segments.
         */
        fun appendKey(
            path: ValueVisitorContext<List<String>>,
            key: String
        ): ValueVisitorContext<List<String>> = path.withPath(path.data + key)
    }
}
