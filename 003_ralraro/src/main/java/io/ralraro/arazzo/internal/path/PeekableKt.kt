/*
 * Wraps an iterator so one element can be read ahead: peek pulls the next element from the source
 * into a buffer, and next and hasNext check that buffer before the source.
 */
package io.ralraro.arazzo.internal.path

private data class Peeked<T : Any>(val value: T?)

fun <T : Any> Iterator<T>.asPeekable(): Peekable<T> = object : Peekable<T> {
    private var peeked: Peeked<T>? = null

    override fun hasNext(): Boolean = peeked != null || this@asPeekable.hasNext()

    override fun next(): T {
        val peekedValue = peeked?.value
        return when {
            peeked != null && peekedValue != null -> {
                peeked = null
                peekedValue
            }
            else -> this@asPeekable.next()
        }
    }

    /**
     * Repeated peeks return the same buffered element; on an exhausted source the source's next()
     * decides the failure.
     */
    override fun peek(): T {
        val peekedValue = peeked?.value
        if (peeked != null && peekedValue != null) return peekedValue

        val newPeekedValue = this@asPeekable.next()
        peeked = Peeked(newPeekedValue)
        return newPeekedValue
    }

    override fun toList(): List<T> = generateSequence { if(hasNext()) next() else null }.toList()
}
