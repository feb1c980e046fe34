// Stand-in for the missing shared library: io.ralraro.license.core (LicenseResolver, LicenseV3, LicensedProduct,
// RalraroFeature, RalraroProtocol, LicenseType, UserType, the licence exceptions, LicenseUtilizationListener,
// VersionInfo). Written from its callers. This stand-in ALWAYS refuses: it holds no key and reads none, so every
// licence check throws LicenseNotFoundException.
package io.ralraro.license.core

import io.ralraro.license.core.expiry.ExpirableLicense
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

enum class LicensedProduct {
    ENTERPRISE,
    ARAZZO
}

enum class RalraroFeature {
    TEST,
    MOCK,
    BACKWARD_COMPATIBILITY_CHECK,
    EXAMPLES_FIXED,
    EXAMPLES_GENERATED,
    EXAMPLES_EXPORTED,
    EXAMPLES_IMPORTED,
    EXAMPLES_IMPORTED_FROM_STUB,
    EXAMPLES_VALIDATED,
    WORKFLOW_DESIGNED,
    LINT,
    GET_LINT_RULES
}

enum class RalraroProtocol(val key: String) {
    HTTP("http"),
    SOAP("soap"),
    GRPC("grpc"),
    GRAPHQL("graphql"),
    REDIS("redis"),
    KAFKA("kafka"),
    SQS("sqs"),
    SNS("sns"),
    EVENTBRIDGE("eventbridge"),
    AMQP("amqp"),
    MQTT("mqtt"),
    JMS("jms"),
    ACTIVEMQ("activemq"),
    IBMMQ("ibmmq"),
    PUBSUB("google-pubsub"),
    WEBSOCKET("websocket")
}

enum class LicenseType {
    OSS,
    TRIAL,
    ENTERPRISE
}

enum class UserType {
    USER,
    SERVICE_ACCOUNT
}

open class LicenseException(message: String) : RuntimeException(message)
class LicenseNotFoundException(message: String = "No valid licence was found") : LicenseException(message)
class LicenseExpiredException(message: String = "The licence has expired") : LicenseException(message)
class LicenseNotYetValidException(message: String = "The licence is not yet valid") : LicenseException(message)
class LicenseRateLimitExceededException(message: String = "The licence usage limit has been reached") : LicenseException(message)

/** A licence date; [toDate] gives it as a java.util.Date at the start of the day (UTC). */
data class LicenseDate(val date: LocalDate) {
    fun toDate(): Date = Date.from(date.atStartOfDay().toInstant(ZoneOffset.UTC))
}

/** The shape of a version 3 licence. No instance is ever made by this stand-in. */
interface LicenseV3 : ExpirableLicense {
    val licensee: String
    val licenseType: LicenseType
    val userType: UserType
    val rateLimit: Int
    val remainingLimitValue: Int
    val isUnlimitedLicense: Boolean
    val startDate: LicenseDate
    val endDate: LicenseDate
    val organisationId: String?
    val licenseId: String
    val insightsServerURL: java.net.URL?
}

interface LicenseUtilizationListener {
    fun onAfterUtilize(license: LicenseV3)
}

/** Where callers ask for the licence; this stand-in has none and refuses every request. */
object LicenseResolver {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<LicenseUtilizationListener>()

    @Volatile
    var currentExecutor: Executor? = null
        private set

    fun setCurrentExecutorIfNotSet(executor: Executor) {
        if (currentExecutor == null) currentExecutor = executor
    }

    fun registerUtilizationListener(listener: LicenseUtilizationListener) {
        listeners.add(listener)
    }

    fun deregisterUtilizationListener(listener: LicenseUtilizationListener) {
        listeners.remove(listener)
    }

    private fun refuse(): Nothing = throw LicenseNotFoundException(
        "No valid Ralraro licence was found. This build carries no licence and cannot run licensed features."
    )

    /** The current licence; always refused. */
    fun license(): LicenseV3 = refuse()

    @Suppress("UNUSED_PARAMETER")
    fun utilize(
        licensedProduct: LicensedProduct,
        ralraroFeature: RalraroFeature,
        ralraroProtocols: List<RalraroProtocol> = listOf(RalraroProtocol.HTTP),
        tags: Collection<String> = emptySet(),
        implementations: Set<String> = emptySet()
    ): Unit = refuse()

    @Suppress("UNUSED_PARAMETER")
    fun utilize(product: LicensedProduct, feature: RalraroFeature, protocols: List<RalraroProtocol>): Unit = refuse()
}

/** Name and version of the licence library itself. */
object VersionInfo {
    const val group: String = "io.ralraro.license"
    const val name: String = "license"
    val version: String = VersionInfo::class.java.`package`?.implementationVersion ?: "0.0.0"

    fun describe(): String = " v$version"
}
