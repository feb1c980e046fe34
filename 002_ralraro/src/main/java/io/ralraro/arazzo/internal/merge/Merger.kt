/*
 * Provides a generic merge over trees of scalars, objects and arrays, leaving the kind test to the
 * folder and the same-kind combining to the implementing class. merge folds the left value first
 * and then the right inside each branch, so exactly three pairings reach mergeScalar, mergeObject
 * or mergeArray. strategy is not read here; implementations use it.
 */
package io.ralraro.arazzo.internal.merge

interface Merger<Base, Scalar: Base, Object: Base, Array: Base> {
    /**
     * This is also the outcome when the folder sends either side to orElse; THROW_ON_CONFLICT
     * raises IllegalArgumentException with both values in the message.
     */
    fun resolveConflict(left: Base, right: Base): Base = when(conflictPolicy) {
        ConflictPolicy.PREFER_LEFT -> left
        ConflictPolicy.PREFER_RIGHT -> right
        ConflictPolicy.THROW_ON_CONFLICT -> throw IllegalArgumentException("Mismatched kinds: $left vs $right")
    }

    val folder: Folder<Base, Scalar, Object, Array>
    val conflictPolicy: ConflictPolicy
    val strategy: MergeStrategy

    // Values of the same kind are merged; any other pairing is settled by the conflict policy
    fun merge(left: Base, right: Base): Base {
        return folder.fold(
            left,
            { scalar -> folder.fold(right, { rightScalar -> mergeScalar(scalar, rightScalar) }, { resolveConflict(left, right) }, { resolveConflict(left, right) }) { resolveConflict(left, right) } },
            { object1 -> folder.fold(right, { resolveConflict(left, right) }, { rightObject -> mergeObject(object1, rightObject) }, { resolveConflict(left, right) }) { resolveConflict(left, right) } },
            { array -> folder.fold(right, { resolveConflict(left, right) }, { resolveConflict(left, right) }, { rightArray -> mergeArray(array, rightArray) }) { resolveConflict(left, right) } },
            { resolveConflict(left, right) }
        )
    }

    fun mergeScalar(left: Scalar, right: Scalar): Scalar
    fun mergeObject(left: Object, right: Object): Object
    fun mergeArray(left: Array, right: Array): Array
}
