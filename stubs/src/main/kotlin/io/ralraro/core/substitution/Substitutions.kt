// Stand-in for the missing shared library: io.ralraro.core.substitution (SubstitutionImpl,
// ValueSubstitutionVisitor, MissingDataException) (written from its callers).
package io.ralraro.core.substitution

import io.ralraro.core.Substitution
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/** A value an example refers to (a lookup or a matcher's data) is not there. */
class MissingDataException(message: String) : RuntimeException(message)

object SubstitutionImpl {
    /** A substitution with nothing captured yet. */
    fun empty(): Substitution = Substitution()

    /**
     * A substitution seeded with an example's data: each top-level field of [data] can be looked up
     * as "$(field)". (The strict flag is accepted; lookups that find nothing are left as written.)
     */
    fun empty(data: JSONObjectValue, strictMode: Boolean = false): Substitution = Substitution(data.jsonObject)
}

/** Replaces the lookups in a value with the values the substitution holds. */
object ValueSubstitutionVisitor {
    fun resolve(value: Value, substitution: Substitution): ReturnValue<Value> = try {
        HasValue(substitution.substitute(value))
    } catch (e: Throwable) {
        HasException(e)
    }
}
