/*
 * Runs a local Redis-protocol server whose commands are intercepted and answered by a
 * MockServerClient instead of by stored data. HELLO and QUIT go to the library's own executor.
 * Every other command passes a license check and becomes a CommandRequest with string params. That
 * request is sent to the client, and the RedisCommand it returns builds the reply. Any failure
 * along that path is turned into a Redis error reply.
 */
package io.ralraro.redis.mockserver

import com.github.fppt.jedismock.RedisServer
import com.github.fppt.jedismock.datastructures.Slice
import com.github.fppt.jedismock.operations.server.MockExecutor
import com.github.fppt.jedismock.server.Response
import com.github.fppt.jedismock.server.ServiceOptions
import com.github.fppt.jedismock.storage.OperationExecutorState
import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.redis.stub2.MockServerClient
import io.ralraro.redis.response.CommandRequest
import java.net.InetAddress
import java.util.Locale

class RedisMockServer(host: String, port: Int, client: MockServerClient) : MockLifecycle {
    /**
     * The interceptor lambda captures this instance, so each intercepted command reaches this
     * server's processRequest with the client passed to the constructor.
     */
    private val server: RedisServer = RedisServer
        .newRedisServer(port, InetAddress.getByName(host))
        .setOptions(ServiceOptions.withInterceptor { state: OperationExecutorState?, command: String?, params: MutableList<Slice>? ->
            interceptCommand(
                this,
                client,
                state,
                command,
                params
            )
        })

    private fun processRequest(client: MockServerClient, command: String, params: MutableList<Slice>): Slice {
        try {
            // The license check runs for each non-handshake command; anything it throws is caught
            // below and sent back as an error reply.
            LicenseResolver.utilize(
                LicensedProduct.ENTERPRISE,
                RalraroFeature.MOCK,
                listOf(RalraroProtocol.REDIS)
            )
            // Each Slice param is turned into text with toString so the request can later be
            // serialized as JSON.
            val commandRequest = CommandRequest(command, params.map { it.toString() })
            val redisCommand = client.execute(commandRequest)
            return redisCommand.execute()
        } catch (e: Throwable) {
            logger.log(e, "Error while processing redis request")
            // Catching Throwable turns even errors into an error reply; when the exception has no
            // message, its toString is used instead.
            return Response.error(e.message ?: e.toString())
        }
    }

    override fun start() {
        server.start()
    }

    override fun stop() {
        server.stop()
    }

    companion object {
        const val HELLO_COMMAND = "hello"
        const val QUIT_COMMAND = "quit"

        // Connection handshake commands go to the built-in executor, everything else is answered by the mock.
        private fun interceptCommand(
            mockServer: RedisMockServer,
            client: MockServerClient,
            state: OperationExecutorState?,
            command: String?,
            params: MutableList<Slice>?
        ): Slice {
            // Matching ignores case, so HELLO and Hello both equal hello; command and params must
            // be non-null here or the !! throws NullPointerException.
            return when (command!!.lowercase(Locale.ROOT)) {
                in listOf(HELLO_COMMAND, QUIT_COMMAND) -> MockExecutor.proceed(state, command, params)
                else -> mockServer.processRequest(client, command, params!!)
            }
        }
    }
}
