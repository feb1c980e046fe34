// Stand-in for the missing shared library: io.ralraro.core.utilities.Transactional (written from its callers).
package io.ralraro.core.utilities

/** A committed value and an optional staged one: [commit] keeps the staged value, [rollback] drops it. */
class Transactional<T>(initial: T) {
    private var committed: T = initial
    private var staged: T? = null
    private var hasStaged = false

    @Synchronized
    fun getCommitted(): T = committed

    @Synchronized
    fun stage(value: T) {
        staged = value
        hasStaged = true
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun commit() {
        if (hasStaged) committed = staged as T
        rollback()
    }

    @Synchronized
    fun rollback() {
        staged = null
        hasStaged = false
    }
}
