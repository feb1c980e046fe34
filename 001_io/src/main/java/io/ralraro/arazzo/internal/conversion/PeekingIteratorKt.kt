/*
 * Turns any iterator into a PeekingIterator that holds at most one element read ahead from the
 * source. hasNext, next and drainToList check that buffer before the source.
 */
package io.ralraro.arazzo.internal.conversion

fun <T> Iterator<T>.peekingIterator(): PeekingIterator<T> {
    val source = this
    return object : PeekingIterator<T> {
        private var peeked: Peeked<T>? = null
        override fun hasNext(): Boolean {
            return peeked != null || source.hasNext()
        }

        override fun next(): T {
            peeked?.let { 
                 // Clearing the buffer before returning means the following call reads from the
                 // source again.
                 peeked = null
                 return it.value
            }
            return source.next()
        }

        override fun peek(): T {
            peeked?.let { return it.value }
            val nextValue = source.next()
            peeked = Peeked(nextValue)
            return nextValue
        }

        override fun drainToList(): List<T> {
            return buildList {
                while (hasNext()) {
                    add(next())
                }
            }
        }
    }
}
