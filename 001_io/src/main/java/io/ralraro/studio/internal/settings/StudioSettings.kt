package io.ralraro.studio.internal.settings

import io.ralraro.studio.internal.core.studio.cache.CacheLocation

/**
 * Studio's process-wide settings, read from system properties (else environment variables, the
 * property name upper-cased with dots as underscores): `studio.cache.location` (local | hosted,
 * default local), `studio.max.test.count`, `studio.server.host`, `studio.public.url`,
 * `studio.template.dir`, `studio.mock.port.range`, `studio.google.client.id`, `studio.google.client.secret`.
 */
object StudioSettings {
    private const val DEFAULT_MAX_TEST_COUNT = 100

    /** The host mocks are announced under; null or blank means the mock's own base URL. */
    val host: String? get() = setting("studio.server.host")

    fun initialize() {
        // Settings are read when asked for, so a change to a property is seen at once; reading the
        // cache location here makes a bad value fail at startup.
        cacheLocation()
    }

    fun cacheLocation(): CacheLocation =
        setting("studio.cache.location")?.let { value -> CacheLocation.entries.first { it.name.equals(value, ignoreCase = true) } }
            ?: CacheLocation.local

    fun maxTestCount(): Int = setting("studio.max.test.count")?.toInt() ?: DEFAULT_MAX_TEST_COUNT

    fun serverHost(): String? = host

    fun defaultHost(): String = "0.0.0.0"

    fun publicUrl(): String? = setting("studio.public.url")

    fun templateDir(): String? = setting("studio.template.dir")

    fun clientId(): String = setting("studio.google.client.id").orEmpty()

    fun clientSecret(): String = setting("studio.google.client.secret").orEmpty()

    /** The port range ("start-end") that mocks started from Studio must use; null for any free port. */
    fun executionSettings(): String? = setting("studio.mock.port.range")

    /** The port range for the mocks the proxy starts from recorded calls; the same as [executionSettings]. */
    fun proxySettings(): String? = executionSettings()

    /** How a user's folder is found under the Studio directory (see [CacheLocation.resolve]). */
    fun paths(): CacheLocation = cacheLocation()

    /** How the workflow routes find a user's folder (for outputs, Arazzo settings, exported flows). */
    fun workflowFiles(): CacheLocation = cacheLocation()

    fun fileResolver(): CacheLocation = cacheLocation()

    fun files(): CacheLocation = cacheLocation()

    /** The user running Studio; "local-user" when the system does not name one. */
    fun currentUser(): String = System.getProperty("user.name") ?: "local-user"

    private fun setting(name: String): String? =
        System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_'))
}
