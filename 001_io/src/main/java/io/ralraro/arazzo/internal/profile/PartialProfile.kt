/*
 * Contract for partial profiles that name a parent, merge with it, then complete.
 */
package io.ralraro.arazzo.internal.profile

interface PartialProfile<Complete, Self : PartialProfile<Complete, Self>> {
    val parentProfileName: String?

    fun merge(other: Self): Self

    fun complete(): Complete
}
