/*
 * Builds the text of a mock expectation whose answer is an array of strings, from an operation,
 * its params and the items set beforehand.
 */
package io.ralraro.redis.internal.client.mock.expectation.command.builder

/**
 * Builds an expectation answering a command with an array of strings.
 */
class RedisListCommand {
    private lateinit var key: String
    private lateinit var values: Array<String>
    private lateinit var items: Array<String>

    fun withKey(key: String): RedisListCommand {
        this.key = key
        return this
    }

    fun withValues(values: Array<String>): RedisListCommand {
        this.values = values
        return this
    }

    fun pushValues(values: Array<String>): RedisListCommand {
        this.items = values
        return this
    }

    /**
     * Each setter must run first, since reading an unset lateinit field throws.
     */
    fun build(): String {
        // Items ["a", "b"] become two string elements; an empty array gives "value": [].
        val itemsJson = items.joinToString(", ") { """{"type": "string", "value": "$it"}""" }
        return redisExpectation(key, values, """{"type": "array", "value": [$itemsJson]}""")
    }
}
