/*
 * Publishes a one-time Studio alert when a limited license's invocation allowance is used up. Each
 * onAfterUtilize call with remaining value at or below zero on a non-unlimited license tries to
 * set a shared flag. Only the call that flips it launches a coroutine sending a
 * LICENSE_THRESHOLD_ALERT event with a JSON-encoded Error message. Any call with quota left, or on
 * an unlimited license, clears the flag, so a later exhaustion alerts again. The flag sits in the
 * companion object, so all listener instances share it.
 */
package io.ralraro.studio.internal.core.studio.license

import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseUtilizationListener
import io.ralraro.license.core.LicenseV3
import io.ralraro.studio.internal.core.studio.dto.Error
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.services.StudioServices
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class LicenseUsageListener : LicenseUtilizationListener {
    private val scope = CoroutineScope(Dispatchers.Default)

    override fun onAfterUtilize(license: LicenseV3) {
        if (license.remainingLimitValue <= 0 && !license.isUnlimitedLicense) {
            // compareAndSet succeeds once, so three concurrent calls at remaining 0 yield a single
            // alert.
            if (!alerted.compareAndSet(false, true)) return
            // Publishing runs on the Default dispatcher so the utilizing caller does not wait for
            // it.
            scope.launch {
                // A failed publish is only logged; the flag stays set, so no retry happens until
                // it is cleared.
                runCatching {
                    val message =
                        "Your license usage limit of ${license.rateLimit} invocations has been reached. " +
                            "Upgrade or renew your license to continue using Studio."
                    StudioServices.publish(
                        StudioEvent(
                            "LICENSE_THRESHOLD_ALERT",
                            StreamEventType.DATA,
                            Json.encodeToString(Error.serializer(), Error(message))
                        )
                    )
                }.onFailure { logger.log(it, "Failed to publish license-limit alert") }
            }
        } else {
            alerted.set(false)
        }
    }

    companion object {
        private val alerted = AtomicBoolean(false)
    }
}
