package io.ralraro.async.internal.client

import com.rabbitmq.client.LongString

// Recursively replaces RabbitMQ LongString values with plain strings; arrays become lists.
object ValueNormalizer {
    fun normalize(value: Any?): Any? = when (value) {
        is LongString -> value.toString()
        is Array<*> -> value.map { normalize(it) }
        is Iterable<*> -> value.map { normalize(it) }
        is Map<*, *> -> value.entries.associate { (k, v) -> k to normalize(v) }
        else -> value
    }
}
