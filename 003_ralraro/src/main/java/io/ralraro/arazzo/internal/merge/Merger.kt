/*
 * Defines a generic recursive merge that classifies the kinds of both sides. Pairs of the same
 * kind go to the kind-specific hooks, and every kind mismatch goes to resolve, which
 * conflictPolicy governs.
 */
package io.ralraro.arazzo.internal.merge

interface Merger<Base, Scalar: Base, Object: Base, Array: Base> {
    val kindMatcher: KindMatcher<Base, Scalar, Object, Array>
    val conflictPolicy: ConflictPolicy
    val overwriteMode: OverwriteMode


    /**
     * Same-kind pairs reach mergeScalar, mergeObject or mergeList. Any other pairing, including
     * two values that are both classed as other, goes to resolve.
     */
    fun merge(left: Base, right: Base): Base =
        kindMatcher.match(
            left,
            { leftScalar -> kindMatcher.match(right, { rightScalar -> mergeScalar(leftScalar, rightScalar)}, { _ -> resolve(left, right)}, { _ -> resolve(left, right)}, { resolve(left, right) }) },
            { leftObject -> kindMatcher.match(right, { resolve(left, right) }, { rightObject -> mergeObject(leftObject, rightObject) }, { resolve(left, right)}, { resolve(left, right) }) },
            { leftArray -> kindMatcher.match(right, { resolve(left, right) }, { resolve(left, right) }, { rightArray -> mergeList(leftArray, rightArray) }, { resolve(left, right) }) },
            { resolve(left, right) }
        )

    fun mergeScalar(left: Scalar, right: Scalar): Scalar
    fun mergeObject(left: Object, right: Object): Object
    fun mergeList(left: Array, right: Array): Array

    /**
     * Returns one side whole, or throws under THROW_ON_CONFLICT, which aborts the entire merge,
     * including any recursive level above.
     */
    fun resolve(left: Base, right: Base): Base =
        when (conflictPolicy)  {
            ConflictPolicy.PREFER_LEFT -> left
            ConflictPolicy.PREFER_RIGHT -> right
            ConflictPolicy.THROW_ON_CONFLICT -> throw IllegalArgumentException("Mismatched kinds: $left vs $right")
        }
}
