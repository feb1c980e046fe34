package io.ralraro.arazzo.internal.value.update

import io.ralraro.arazzo.internal.update.PathCursor

/**
 * Key paths carried by a [PathCursor]: `/` appends a key or an "[index]" segment, `read` gives the
 * dotted path, with index segments attached to the key before them.
 */
class KeyPath {
    companion object {
        operator fun PathCursor<List<String>>.div(key: String): PathCursor<List<String>> = PathCursor(remaining + key)

        val PathCursor<List<String>>.read: String
            get() = remaining.fold("") { path, key ->
                when {
                    path.isEmpty() -> key
                    key.startsWith("[") -> path + key
                    else -> "$path.$key"
                }
            }
    }
}
