/*
 * Holds a message correlation ID taken from an AsyncAPI v2 or v3 model object. On construction it
 * splits its location into a source type and a name. It can also judge whether replacing it with
 * another ID is backwards compatible.
 */
package io.ralraro.async.internal.messages

import io.ralraro.async.internal.bindings.AsyncApiVersion
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.core.Result

data class CorrelationId(val description: String? = null, val location: String) {
    /**
     * Both values are computed once, at construction, from location. locationName is location with
     * locationType.value removed from its start; removePrefix returns the string unchanged if that
     * prefix is absent.
     */
    val locationType: CorrelationSource = CorrelationSource.fromPrefix(location)
    val locationName = location.removePrefix(locationType.value)

    /**
     * this is treated as the earlier ID and other as the later one. Only a different location, or
     * a removed ID on a SEND action, fails. Any change to the description is accepted, and so is a
     * removed ID for any other action.
     */
    fun checkCompatibility(other: CorrelationId?, action: Action): Result {
        if (other != null && this.location != other.location) {
            return Result.Failure("Changing the correlationId from '${this.location}' to ${other.location} is not backwards compatible").breadCrumb("correlationIds")
        }
        if (other == null && action == Action.SEND) {
            return Result.Failure("Removing the correlationId with location '${this.location}' from the sent message is not backwards compatible").breadCrumb("correlationIds")
        }

        return Result.Success()
    }

    companion object {
        /**
         * from adds no behaviour and simply delegates to create.
         */
        fun from(value: Any, version: AsyncApiVersion): CorrelationId = create(value, version)

        fun create(value: Any, version: AsyncApiVersion): CorrelationId {
            // A value of the wrong model class makes as? give null, so the mismatch surfaces as
            // IllegalStateException naming the expected version, not as ClassCastException.
            return when (version) {
                AsyncApiVersion.V3 -> {
                    val id =
                        value as? com.asyncapi.v3._0_0.model.channel.message.CorrelationId
                            ?: throw IllegalStateException("Correlation ID object is not a v3 object")
                    val description = id.description
                    val location = id.location
                    CorrelationId(
                        description,
                        location
                    )
                }

                AsyncApiVersion.V2 -> {
                    val id = value as? com.asyncapi.v2._6_0.model.channel.message.CorrelationId
                        ?: throw IllegalStateException("Correlation ID object is not a v2 object")
                    val description = id.description
                    val location = id.location
                    CorrelationId(
                        description, location
                    )
                }
            }
        }
    }
}
