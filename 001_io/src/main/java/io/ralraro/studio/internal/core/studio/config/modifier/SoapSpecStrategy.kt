/*
 * Treats SOAP specs exactly like OpenAPI ones by forwarding both methods to OpenApiSpecStrategy,
 * so base URL, port and resiliency handling stay identical for the two spec types.
 */
package io.ralraro.studio.internal.core.studio.config.modifier

import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.util.SpecType

internal object SoapSpecStrategy : SpecStrategy {
    override val specType: SpecType = SpecType.SOAP
    /**
     * Both overrides share this singleton, so a change in the OpenAPI logic applies to SOAP too.
     */
    private val openApiStrategy = OpenApiSpecStrategy

    override fun withProvidedSpec(config: SpecExecutionConfig, provided: ProvidedSpec): List<SpecExecutionConfig> =
        openApiStrategy.withProvidedSpec(config, provided)

    override fun withConsumedSpec(config: SpecExecutionConfig, consumed: ConsumedSpec): List<SpecExecutionConfig> =
        openApiStrategy.withConsumedSpec(config, consumed)
}
