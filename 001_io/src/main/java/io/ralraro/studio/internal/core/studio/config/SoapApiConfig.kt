/*
 * Forwards the contract file, port, contract and stub file lookups and port string to a wrapped
 * GeneralApiConfig. It builds its own data representations from the contract's SOAP scenarios.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import java.io.File

data class SoapApiConfig(
    val delegate: GeneralApiConfig,
) : StudioApiConfig {
    override val contractFile get() = delegate.contractFile
    override val port get() = delegate.port

    override fun getContractFiles(config: RalraroConfig) = delegate.getContractFiles(config)

    override fun getStubFiles(config: RalraroConfig) = delegate.getStubFiles(config)

    /**
     * Parses the contract leniently and keeps only scenarios for which SoapOperationDTO.from
     * returns non-null. Each kept scenario becomes a representation built from its port and SOAP
     * action, and a null result drops the scenario.
     */
    override fun getRepresentations(): List<DataRepresentation> =
        parseContractFileToFeature(contractFile, lenientMode = true).scenarios.mapNotNull { scenario ->
            (SoapOperationDTO.from(scenario))?.let {
                DataRepresentation.SoapApiDataRepresentation(it.port, it.soapAction)
            }
        }

    override fun getPortString() = delegate.getPortString()

    /** The SOAP spec is mocked by the same HTTP mock as OpenAPI, from the wrapped config. */
    fun soapFeature(): GeneralApiConfig = delegate
}
