package io.ralraro.arazzo.internal.config

// Jackson inclusion filter: values this compares equal to (null or a default) are left out of the output.
internal class AlwaysEqual {
    override fun hashCode(): Int = 0
    /**
     * Explicit Value instances compare unequal here, so they are kept in output.
     */
    override fun equals(other: Any?): Boolean = other == null || other is ConfigValue.Default<*>
}
