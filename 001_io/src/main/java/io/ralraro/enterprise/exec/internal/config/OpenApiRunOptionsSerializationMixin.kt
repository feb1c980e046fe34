/*
 * Jackson mixin that keeps the config getter out of serialized output.
 */
package io.ralraro.enterprise.exec.internal.config

import com.fasterxml.jackson.annotation.JsonIgnore

internal abstract class OpenApiRunOptionsSerializationMixin {
    @get:JsonIgnore
    abstract val config: Map<String, Any>
}
