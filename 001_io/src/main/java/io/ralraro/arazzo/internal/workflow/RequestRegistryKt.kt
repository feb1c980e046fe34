/*
 * Lets a registry chain apply an operation only when a value is non-null or a condition holds, and
 * otherwise returns the registry unchanged.
 */
package io.ralraro.arazzo.internal.workflow

internal fun <T> RequestRegistry.ifPresent(maybe: T?, operator: RequestRegistry.(T) -> RequestRegistry): RequestRegistry {
    if (maybe == null) return this
    return operator(maybe)
}

internal fun RequestRegistry.applyIf(condition: Boolean, operator: RequestRegistry.() -> RequestRegistry): RequestRegistry {
    if (!condition) return this
    return operator()
}
