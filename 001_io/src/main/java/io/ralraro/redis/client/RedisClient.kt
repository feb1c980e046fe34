/*
 * Records Redis commands as expectations on an embedded mock client and runs a mock Redis server
 * wired to that same client. Fluent withKey and withValues calls store a key and value array,
 * which the send and push methods pass to a command builder before handing the built command to
 * setExpectation. connect starts the server, and disconnect stops it before closing the shared
 * client.
 */
package io.ralraro.redis.client

import io.ralraro.redis.mockserver.MockLifecycle
import io.ralraro.redis.mockserver.RedisMockServer
import io.ralraro.redis.internal.client.mock.expectation.command.builder.RedisCommandBuilder
import io.ralraro.redis.internal.client.mock.expectation.command.builder.RedisListCommand
import io.ralraro.redis.internal.client.mock.expectation.command.builder.RedisNumberCommand
import io.ralraro.redis.stub2.EmbeddedMockServer
import io.ralraro.redis.stub2.MockServerClient

class RedisClient(
    host: String = "localhost",
    port: Int = 6379,
) {
    private val expectationClient: MockServerClient = EmbeddedMockServer()
    private val redisServer: MockLifecycle = RedisMockServer(
        host = host,
        port = port,
        client = expectationClient
    )

    /**
     * Both fields stay unset until withKey and withValues run, and sendSet, pushNumber and
     * pushValues read them, so calling those methods first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var key: String
    private lateinit var values: Array<String>


    fun sendCommand(command: String) {
        expectationClient.setExpectation(command)
    }

    fun withKey(key: String): RedisClient {
        this.key = key
        return this
    }

    fun withValues(values: Array<String>): RedisClient {
        this.values = values
        return this
    }

    fun sendSet(value: String) {
        val command = RedisCommandBuilder()
            .withKey(key = key)
            .withValues(values = values)
            .withValue(value)
            .build()
        expectationClient.setExpectation(command)
    }

    fun sendQuoted(value: String) {
        // Puts a backslash before every double quote, so the text a"b is sent as a\"b.
        sendSet(value.replace("\"", "\\\""))
    }

    fun pushNumber(value: Long) {
        val command = RedisNumberCommand()
            .withKey(key = key)
            .withValues(values = values)
            .pushNumber(value)
            .build()
        expectationClient.setExpectation(command)
    }

    /**
     * The builder's withValues gets the array stored by withValues, while this parameter goes to
     * pushValues.
     */
    fun pushValues(values: Array<String>) {
        val command = RedisListCommand()
            .withKey(key = key)
            .withValues(values = this.values)
            .pushValues(values)
            .build()
        expectationClient.setExpectation(command)
    }

    fun connect() {
        redisServer.start()
    }

    fun disconnect() {
        redisServer.stop()
        expectationClient.close()
    }
}
