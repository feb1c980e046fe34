// Stand-in for the missing shared library: application.ProxyCommand (written from its callers).
package application

import io.ralraro.core.log.logger
import io.ralraro.proxy.Proxy
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

/**
 * Recording proxy: forwards requests to --target, and writes each exchange as an example into `proxy_generated_examples`
 * of the recording directory; when stopped (Ctrl+C) it also writes `proxy_generated.yaml`, inferred from the traffic, there.
 */
@CommandLine.Command(
    name = "proxy",
    mixinStandardHelpOptions = true,
    description = ["Proxy requests to a service, recording the traffic as examples and an OpenAPI specification"],
)
open class ProxyCommand : Callable<Int> {
    @CommandLine.Option(names = ["--target"], description = ["Base URL of the service to proxy"])
    var targetBaseURL: String? = null

    @CommandLine.Option(names = ["--host"], description = ["Host to listen on (default: localhost)"])
    var host: String? = null

    @CommandLine.Option(names = ["--port"], description = ["Port to listen on (default: 9000)"])
    var port: Int? = null

    @CommandLine.Option(names = ["--timeout"], description = ["Timeout in milliseconds for requests to the target (default: 60000)"])
    var timeoutInMilliseconds: Long? = null

    @CommandLine.Option(names = ["--filter-health-checks"], description = ["Do not record requests to /health and /actuator/health"])
    var filterHealthChecks: Boolean = false

    @CommandLine.Option(names = ["--debug"], description = ["Write debug logs"])
    var debugLog: Boolean? = null

    @CommandLine.Parameters(arity = "0..1", paramLabel = "<recordingDir>", description = ["Directory to write the recorded examples and specification to"])
    var recordingDirectory: String? = null

    private val stopped = CountDownLatch(1)

    override fun call(): Int {
        val target = targetBaseURL ?: run {
            logger.log("Give the service to proxy with --target")
            return 1
        }
        val outputDir = recordingDirectory?.let(::File)
        val bindHost = host ?: "localhost"
        val bindPort = port ?: 9000
        // The examples go where a mock of proxy_generated.yaml looks for them.
        val examplesDir = outputDir?.let { File(it, "proxy_generated_examples") }
        val proxy = Proxy(bindHost, bindPort, target, examplesDir, null, timeoutInMilliseconds, null, null, filterHealthChecks)
        logger.log("Proxy server is running on http://$bindHost:$bindPort, forwarding to $target. Ctrl + C to stop.")

        // Closing the proxy writes proxy_generated.yaml beside its examples.
        val shutdown = Thread {
            runCatching { proxy.close() }
            stopped.countDown()
        }
        Runtime.getRuntime().addShutdownHook(shutdown)
        stopped.await()
        return 0
    }
}
