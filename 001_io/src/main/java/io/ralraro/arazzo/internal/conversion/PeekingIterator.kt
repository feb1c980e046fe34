package io.ralraro.arazzo.internal.conversion

/**
 * peek() and next() share one buffered value, so mixing them never skips or repeats an element.
 */
interface PeekingIterator<T> : Iterator<T> {
    /**
     * Returns the next value without consuming it. Calling peek() will return the same value
     * until next() is called.
     * @return The next value.
     * @throws NoSuchElementException if there is no next value.
     */
    fun peek(): T

    /**
     * Drains all remaining values into a list
     *
     * @return List of T
     */
    fun drainToList(): List<T>

    /** The next value, or null when none remains. */
    fun nextOrNull(): T? = if (hasNext()) next() else null
}
