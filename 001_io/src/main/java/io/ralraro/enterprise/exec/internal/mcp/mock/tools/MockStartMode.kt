/*
 * Models the two ways to start a mock server and turns each one into command-line arguments. The
 * resolver validates StartMockServerArgs, picks Config when a config path is present and Direct
 * otherwise, then checks the direct-mode fields. Any violation throws IllegalArgumentException
 * with a message.
 */
package io.ralraro.enterprise.exec.internal.mcp.mock.tools

sealed interface MockStartMode {
    data class Config(
        val configPath: String,
    ) : MockStartMode {
        /**
         * Config mode passes only the log directory, and configPath is not among the returned
         * arguments.
         */
        override fun toCliArgs(logDir: String): List<String> = listOf("--log-dir=$logDir")
    }

    data class Direct(
        val contractPaths: List<String>,
        val port: Int?,
        val exampleDirectories: List<String>,
    ) : MockStartMode {
        /**
         * Contract paths come first and the log directory last. For example, paths [a.yaml], port
         * 9000 and examples [ex] give [a.yaml, --port=9000, --data=ex, --log-dir=L].
         */
        override fun toCliArgs(logDir: String): List<String> =
            buildList {
                addAll(contractPaths)
                port?.let { add("--port=$it") }
                exampleDirectories.forEach { add("--data=$it") }
                add("--log-dir=$logDir")
            }
    }

    fun toCliArgs(logDir: String): List<String>

    companion object StartModeResolver {
        fun resolve(args: StartMockServerArgs): MockStartMode {
            validateSource(args)
            return if (args.hasConfigPath()) args.toConfigMode() else args.toDirectMode()
        }

        // Exactly one of the two input sources must be given.
        private fun validateSource(args: StartMockServerArgs) {
            require(args.hasOptionalFields() xor args.hasConfigPath()) {
                // The message is built only after the check fails. At that point, optional fields
                // being present means both sources were given, and their absence means neither
                // was.
                if (args.hasOptionalFields()) {
                    "Provide either contractPaths or configPath, not both"
                } else {
                    "Start requires either contractPaths or configPath"
                }
            }
        }

        private fun StartMockServerArgs.toConfigMode(): Config = Config(requireNotNull(configPath))

        private fun StartMockServerArgs.toDirectMode(): Direct =
            Direct(
                contractPaths = requireContractPaths(contractPaths),
                port = requirePort(port),
                exampleDirectories = requireExampleDirectories(exampleDirectories),
            )

        // A null list, an empty list, or any blank entry all fail with the same message.
        private fun requireContractPaths(paths: List<String>?): List<String> {
            return requireNotNull(paths?.takeIf { it.isNotEmpty() && it.all(String::isNotBlank) }) {
                "contractPaths must contain at least one path"
            }
        }

        private fun requirePort(port: Int?): Int? {
            require(port == null || port in 1..65535) { "port must be between 1 and 65535" }
            return port
        }

        // A missing list becomes empty, and only blank entries are rejected.
        private fun requireExampleDirectories(paths: List<String>?): List<String> {
            val directories = paths.orEmpty()
            require(directories.none(String::isBlank)) { "exampleDirectories cannot contain blank paths" }
            return directories
        }
    }
}
