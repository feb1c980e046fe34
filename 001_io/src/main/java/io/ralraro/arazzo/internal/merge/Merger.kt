/*
 * Merges two trees of a generic shape recursively, using a dispatcher to classify each side as
 * scalar, object or array. Pairs of the same kind go to the implementer's mergeScalars,
 * mergeObjects or mergeLists, and every mixed or unclassified pair falls back to resolve. resolve
 * consults mergeMode for equal values and conflictPolicy for unequal ones.
 */
package io.ralraro.arazzo.internal.merge

interface Merger<Base, Scalar: Base, Obj: Base, Arr: Base> {
    val dispatcher: ShapeDispatcher<Base, Scalar, Obj, Arr>
    val conflictPolicy: ConflictPolicy
    val mergeMode: MergeMode

    /**
     * The outer dispatch classifies left and the inner one classifies right. For example, an
     * object against an array reaches resolve, which throws under THROW_ON_CONFLICT unless the two
     * are equal.
     */
    fun merge(left: Base, right: Base): Base {
        return dispatcher.dispatch(
            left,
            {leftScalar -> dispatcher.dispatch(
                right,
                { rightScalar -> this.mergeScalars(leftScalar, rightScalar) },
                { resolve(left, right) },
                { resolve(left, right) },
                { resolve(left, right) })
            },
            {leftObject -> dispatcher.dispatch(
                right,
                { resolve(left, right) },
                { rightObject -> this.mergeObjects(leftObject, rightObject) },
                { resolve(left, right) },
                { resolve(left, right) })
            },
            {leftArray -> dispatcher.dispatch(
                right,
                { resolve(left, right) },
                { resolve(left, right) },
                { rightArray -> this.mergeLists(leftArray, rightArray) },
                { resolve(left, right)})
            },
            { resolve(left, right) }
        )
    }

    fun mergeScalars(left: Scalar, right: Scalar): Scalar
    fun mergeObjects(left: Obj, right: Obj): Obj
    fun mergeLists(left: Arr, right: Arr): Arr

    /**
     * Handles pairs that merge cannot combine by kind. Implementers may override it, as
     * PatternMerger does, and still delegate here.
     */
    fun resolve(left: Base, right: Base): Base {
        // Equal values are not a conflict, so mergeMode only decides which equal instance comes
        // back.
        if (left == right) return when(mergeMode) {
            MergeMode.OVERWRITE -> right
            MergeMode.RETAIN -> left
        }

        // Unequal values of mismatched kinds: PREFER_LEFT keeps left, PREFER_RIGHT keeps right,
        // and THROW_ON_CONFLICT raises IllegalArgumentException naming both sides.
        return when(conflictPolicy) {
            ConflictPolicy.PREFER_LEFT -> left
            ConflictPolicy.PREFER_RIGHT -> right
            ConflictPolicy.THROW_ON_CONFLICT -> throw IllegalArgumentException("Mismatched kinds: $left vs $right")
        }
    }
}
