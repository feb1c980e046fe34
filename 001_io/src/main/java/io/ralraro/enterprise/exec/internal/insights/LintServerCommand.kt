/*
 * Parses the lint-server command-line options with picocli, checks them and builds a
 * LintServerStartupSettings, checks the resolved license, and then starts LintServer on the
 * configured port. call runs these steps in order. It sets debug mode and logging first, then
 * builds the settings, then resolves and checks the license. Any failure along the way is logged
 * as a server.start_failed event and returns exit code 1 without starting the server. Building the
 * settings is split across private helpers for JWT, repository URLs, download hosts, retry policy
 * and TLS, and each helper throws through require on bad input.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.enterprise.exec.internal.RalraroCommand
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import io.ralraro.license.core.expiry.ExpirableLicense
import picocli.CommandLine.ArgGroup
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.net.URI
import java.util.concurrent.Callable

@Command(
    name = "lint-server",
    mixinStandardHelpOptions = true,
    description = ["Ralraro Lint server which exposes an API to lint API specs"]
)
class LintServerCommand : Callable<Int> {
    /**
     * Each occurrence of the group adds one issuer and JWKS URL pair. Multiplicity 0..* lets the
     * list stay empty, and an empty list is one of the conditions for JWT authentication being
     * off.
     */
    @ArgGroup(exclusive = false, multiplicity = "0..*", heading = "JWT issuer options (repeat this pair):%n")
    private var jwtIssuers = mutableListOf<JwtCliOptions>()

    @Option(names = ["--jwt-audience"], description = ["Expected audience in caller JWTs."])
    var jwtAudience: String? = null

    @Option(
        names = ["--jwt-match"],
        paramLabel = "claim=JSON",
        description = [
            "JWT claim and expected JSON value. Strings require every configured whitespace-delimited " +
                "token as an exact, case-sensitive match.",
            "Arrays require every configured value as an exact element, in any order.",
            "Repeat for each claim; all configured matches must pass.",
        ],
        type = [String::class, JsonNode::class],
        converter = [JwtClaimNameConverter::class, JwtMatchValueConverter::class],
    )
    /**
     * Picocli fills this map entry by entry, converting each claim name with JwtClaimNameConverter
     * and each value with JwtMatchValueConverter.
     */
    private var jwtMatches = mutableMapOf<String, JsonNode>()

    @Option(
        names = ["--allowed-config-repo-url"],
        description = ["Central configuration Git repository allowed in lint requests. Repeat for each repository."],
    )
    private var allowedConfigRepoUrls = mutableListOf<String>()

    @Option(
        names = ["--allowed-spec-download-host"],
        description = ["Specification download hostname allowed in lint requests. Repeat for each hostname."],
    )
    private var allowedSpecDownloadHosts = mutableListOf<String>()

    @Option(names = ["--port"], description = ["Port to listen on."], defaultValue = "8000")
    var port: Int = 8000

    @Option(names = ["--debug"], description = ["Enable lint-server debug logs."])
    var debug: Boolean = false

    @Option(
        names = ["--tls-keystore"],
        description = ["Read-only PKCS#12 keystore containing the server certificate chain and private key. Enables HTTPS."],
    )
    var tlsKeystore: String? = null

    @Option(
        names = ["--tls-key-alias"],
        description = ["Private-key entry alias in the TLS keystore. Required when TLS is configured."],
    )
    var tlsKeyAlias: String? = null

    @Option(
        names = ["--max-spec-size-code-points"],
        description = ["Maximum decoded specification length in Unicode code points."],
        defaultValue = "5242880",
    )
    var maxSpecSizeCodePoints: Int = 5_242_880

    @Option(
        names = ["--background-job-max-retries"],
        description = ["Maximum retries after the first failed Insights attempt. Defaults to 3; zero disables retries."],
        defaultValue = "3",
    )
    var backgroundJobMaxRetries: Int = 3

    @Option(
        names = ["--background-job-retry-initial-delay-seconds"],
        description = ["Delay in seconds before the first Insights retry. Defaults to 3."],
        defaultValue = "3",
    )
    var backgroundJobRetryInitialDelaySeconds: Long = 3

    @Option(
        names = ["--background-job-retry-multiplier"],
        description = ["Factor greater than or equal to 1 for increasing Insights retry delays. Defaults to 3."],
        defaultValue = "3",
    )
    var backgroundJobRetryMultiplier: Double = 3.0

    /**
     * Returns null only when no JWT option was given at all, which disables authentication. Giving
     * any one of issuers, audience or matches triggers the all-or-nothing check below. For
     * example, --jwt-match given alone with no issuer fails the require instead of being ignored.
     */
    fun jwtSettings(): JwtStartupSettings? =
        if (jwtIssuers.isNotEmpty() || jwtAudience != null || jwtMatches.isNotEmpty()) {
            // A blank audience counts as missing here, even though a non-null blank value is
            // enough to enter this branch.
            require(jwtIssuers.isNotEmpty() && !jwtAudience.isNullOrBlank()) {
                "To enable JWT authentication, provide --jwt-audience and at least one matching --jwt-issuer and --jwt-jwks-url pair. " +
                    "To disable authentication, omit all JWT options."
            }
            JwtStartupSettings(
                jwksUrlsByIssuer(),
                requireNotNull(jwtAudience),
                jwtMatches,
            )
        } else null

    /**
     * env defaults to the process environment and is read only for the pending-report limit and
     * the TLS passwords, so a test can pass a map instead. Arguments are evaluated left to right,
     * so the first invalid option group throws and the later groups are never checked.
     */
    internal fun settings(env: Map<String, String> = System.getenv()): LintServerStartupSettings = LintServerStartupSettings(
        jwtSettings(),
        parsedConfigRepoUrls(),
        validSpecDownloadHosts(),
        retryPolicy(),
        maxSpecSizeCodePoints,
        ReportLimits.readMaxPendingReportBytes(env),
        tlsKeyMaterial(env),
    )

    private fun tlsKeyMaterial(env: Map<String, String>): TlsKeyMaterial? {
        // Only when both options are absent does the server run without TLS. A blank value does
        // not take this exit; it falls through to the paired check and fails there.
        if (tlsKeystore == null && tlsKeyAlias == null) {
            return null
        }
        val path = tlsKeystore?.takeIf { it.isNotBlank() }
        val alias = tlsKeyAlias?.takeIf { it.isNotBlank() }
        require(path != null && alias != null) { "--tls-keystore and --tls-key-alias must be configured together." }
        // The keystore password is read only from the environment and never from a command-line
        // option.
        val keystorePassword = requireNotNull(env["RALRARO_TLS_KEYSTORE_PASSWORD"]) {
            "RALRARO_TLS_KEYSTORE_PASSWORD must be set when --tls-keystore is configured."
        }
        // If no separate private-key password is set, the keystore password is reused for the key
        // entry.
        val privateKeyPassword = env["RALRARO_TLS_PRIVATE_KEY_PASSWORD"] ?: keystorePassword
        return TlsKeyMaterial.load(path, alias, keystorePassword, privateKeyPassword)
    }

    private fun retryPolicy(): InsightsRetryPolicy = InsightsRetryPolicy(
        backgroundJobMaxRetries,
        backgroundJobRetryInitialDelaySeconds,
        backgroundJobRetryMultiplier,
    )

    fun parsedConfigRepoUrls(): List<URI> = allowedConfigRepoUrls.map {
        val uri = runCatching { URI(it) }.getOrNull()
        require(uri?.isAbsolute == true && uri.host != null && UrlChecks.isHttpUrl(uri)) {
            "Allowed config repository URL must be an absolute HTTP(S) URL with a host."
        }
        uri
    }

    fun validSpecDownloadHosts(): List<String> = allowedSpecDownloadHosts.map { host ->
        require(UrlChecks.isHostOnly(host)) {
            "Allowed specification download host must be a hostname without a scheme, port, or path."
        }
        host
    }

    fun jwksUrlsByIssuer(): Map<String, URI> {
        // Blank issuers are rejected before uniqueness is checked. Uniqueness compares exact
        // strings, so two issuers that differ only in letter case both pass.
        require(!jwtIssuers.any { it.issuer.isBlank() }) { "JWT issuer must not be blank." }
        require(jwtIssuers.map(JwtCliOptions::issuer).distinct().size == jwtIssuers.size) {
            "JWT issuers must be unique."
        }
        // The uniqueness check above guarantees that no later pair overwrites an earlier key in
        // the map.
        return jwtIssuers.associate { issuer ->
            val uri = runCatching { URI(issuer.jwksUrl) }.getOrNull()
            require(uri?.isAbsolute == true && uri.host != null) {
                "JWKS URL must be an absolute HTTP(S) URL with a host."
            }
            require(UrlChecks.isHttpUrl(uri)) { "JWKS URL must be an absolute HTTP(S) URL with a host." }
            issuer.issuer to uri
        }
    }

    override fun call(): Int {
        // Debug mode and logging are configured before the settings are built, so validation
        // failures are logged under the chosen debug setting.
        DebugMode.enabled = debug
        RalraroCommand.configureLogging(debug)
        // Settings are checked before the license lookup, so option errors are reported even when
        // no license is available.
        val lintSettings = try {
            settings()
        } catch (exception: Exception) {
            logStartFailure(exception)
            return 1
        }
        val license = try {
            // A license that is not a LicenseV3 becomes null through the safe cast. It is then
            // reported as LICENSE_UNAVAILABLE below, the same as a missing license.
            LicenseResolver.license() as? LicenseV3
        } catch (exception: Exception) {
            logStartFailure(exception)
            return 1
        }
        if (license == null) {
            EventLog.logInfo(
                "server",
                "server.start_failed",
                mapOf("code" to "LICENSE_UNAVAILABLE", "outcome" to "failure"),
            )
            return 1
        }
        // Only an enterprise license held by a service account may run the server.
        if (license.licenseType != LicenseType.ENTERPRISE || license.userType != UserType.SERVICE_ACCOUNT) {
            EventLog.logInfo(
                "server",
                "server.start_failed",
                mapOf("code" to "LICENSE_TYPE_NOT_SUPPORTED", "outcome" to "failure"),
            )
            return 1
        }
        // The expiry check comes after the type check, so an expired license of the wrong type is
        // reported as LICENSE_TYPE_NOT_SUPPORTED.
        if ((license as ExpirableLicense).isExpired()) {
            EventLog.logInfo(
                "server",
                "server.start_failed",
                mapOf("code" to "LICENSE_EXPIRED", "outcome" to "failure"),
            )
            return 1
        }
        LintServer(port, lintSettings, license).start()
        return 0
    }

    /**
     * Logs the same failure twice: once as an info event with the exception type and message as
     * fields, and once as an error event with the exception attached. A null message is logged as
     * an empty string.
     */
    private fun logStartFailure(exception: Exception) {
        val errorMessage = exception.message.orEmpty()
        EventLog.logInfo(
            "server",
            "server.start_failed",
            mapOf("outcome" to "failure", "exceptionType" to exception.javaClass.name, "errorMessage" to errorMessage),
        )
        EventLog.logError("server", "server.start_failed", mapOf("outcome" to "failure"), exception)
    }
}
