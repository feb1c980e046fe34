package io.ralraro.redis.internal.client.mock.expectation.command.builder

/**
 * Builds an expectation answering a command with an integer (response type long).
 */
class RedisNumberCommand {
    private lateinit var key: String
    private lateinit var values: Array<String>
    private var number: Long = 0

    fun withKey(key: String): RedisNumberCommand {
        this.key = key
        return this
    }

    fun withValues(values: Array<String>): RedisNumberCommand {
        this.values = values
        return this
    }

    fun pushNumber(value: Long): RedisNumberCommand {
        this.number = value
        return this
    }

    // The mock's response schema takes the value as a string; the long formatter parses it back.
    fun build(): String = redisExpectation(key, values, """{"type": "long", "value": "$number"}""")
}
