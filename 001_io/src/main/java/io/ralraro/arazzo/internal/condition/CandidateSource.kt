package io.ralraro.arazzo.internal.condition

fun interface CandidateSource {

    /** Candidate values found at [path], given the [constraints] sought there. */
    fun candidates(path: String, constraints: List<Condition>): Sequence<Any>

    companion object {
        /** Backed by a path->values map; the constraints are not applied here. */
        fun <T : Any> fromMap(values: Map<String, List<T>>): CandidateSource {
            // A missing path yields an empty sequence, and every stored value is returned whatever
            // the constraints.
            return CandidateSource { path, _ ->
                values[path].orEmpty().asSequence()
            }
        }

        /** Yields no candidates for any path. */
        val DEFAULT: CandidateSource = CandidateSource { _, _ -> emptySequence() }
    }
}
