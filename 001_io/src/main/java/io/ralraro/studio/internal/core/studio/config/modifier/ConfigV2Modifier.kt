/*
 * Edits a V2 configuration without mutating it: each with-method returns a copy carrying an
 * updated config, `reload` writes the current state to disk, and `resolve` upgrades it to a V3
 * modifier. Provided and consumed specs both pass through `updateContracts`. It finds the first
 * file-system contract whose directory holds the spec file and rewrites the spec path relative to
 * that directory. It then appends newly routed entries, re-routes matching existing ones, or adds
 * a new contract rooted at ".". Provided specs also merge their exclusions into the test filter,
 * and Arazzo sources are rejected with a `ContractException`.
 */
package io.ralraro.studio.internal.core.studio.config.modifier

import io.ralraro.core.ProxyConfig
import io.ralraro.core.TestConfiguration
import io.ralraro.core.config.RalraroConfigVersion
import io.ralraro.core.config.v1.RalraroConfigV1
import io.ralraro.core.config.v2.ContractConfig
import io.ralraro.core.config.v2.SpecExecutionConfig
import io.ralraro.core.config.v2.RalraroConfigV2
import io.ralraro.core.config.v3.RalraroConfigV3
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.config2.ChangeCollector
import io.ralraro.studio.internal.core.studio.config2.ConfigChange
import io.ralraro.studio.internal.core.studio.config2.ConfigLoader
import io.ralraro.studio.internal.core.studio.config2.ConfigSubstitutor
import io.ralraro.studio.internal.core.studio.config2.ProvidedSpecSource
import io.ralraro.studio.internal.core.studio.config2.SpecSource
import io.ralraro.studio.internal.core.studio.config.editor.ConfigV3Modifier
import io.ralraro.studio.internal.core.studio.dto.ConsumedSpec
import io.ralraro.studio.internal.core.studio.dto.ProvidedSpec
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import java.io.File

/**
 * Being a data class supplies the `copy` the with-methods use to return a changed instance while
 * this one keeps its original config.
 */
data class ConfigV2Modifier(
    private val config: RalraroConfigV2,
    override val configFile: File,
    override val configSubstitution: ConfigSubstitutor = ConfigSubstitutor.Factory.empty()
) : ConfigLoader() {
    override val version: RalraroConfigVersion = config.version

    /**
     * Delegates to `withProxyConfig`, which replaces only the proxy field and leaves contracts and
     * test settings as they were.
     */
    override fun withProxy(config: ProxyConfig): ConfigLoader = withProxyConfig(config)

    fun withProxyConfig(proxy: ProxyConfig): ConfigV2Modifier = copy(config = config.copy(proxy = proxy))

    override fun applyEdit(edit: ProvidedSpecSource): ConfigLoader = when (edit) {
        is ProvidedSpecSource.Common -> withProvidedSpec(edit.spec)
        is ProvidedSpecSource.Arazzo -> throw ContractException("Arazzo settings can only be exported to a Ralraro V3 configuration")
    }

    /**
     * New files are routed from a plain string entry. For a file already listed, only the entries
     * whose spec list contains the normalized path are re-routed and all other entries are kept
     * unchanged. The router always gets the spec with its specification replaced by the normalized
     * relative path.
     */
    private fun withProvidedSpec(spec: ProvidedSpec): ConfigLoader {
        val specFile = File(spec.specification)
        val updatedContracts = updateContracts(
            specFile = specFile,
            getSpecs = { it.provides },
            rebuild = { contract, newSpecs -> contract.copy(provides = newSpecs) },
            expandNew = { normalizedFileSpec ->
                SpecRouter.routeProvided(
                    file = specFile,
                    config = SpecExecutionConfig.StringValue(normalizedFileSpec),
                    provided = spec.copy(specification = normalizedFileSpec)
                )
            },
            newContract = { newSpecs ->
                ContractConfig(
                    ContractConfig.FileSystemContractSource("."),
                    provides = newSpecs
                )
            },
            expandExisting = { existingSpecs, normalizedFileSpec ->
                existingSpecs.flatMap { existingSpec ->
                    if (!containsSpec(normalizedFileSpec, existingSpec.specs())) listOf(existingSpec)
                    else SpecRouter.routeProvided(
                        file = specFile,
                        config = existingSpec,
                        provided = spec.copy(specification = normalizedFileSpec)
                    )
                }
            }
        )
        // Exclusions are applied to the copy that already has the updated contracts, so both
        // changes end up in the single returned loader.
        val loader = copy(config = config.copy(contracts = updatedContracts))
        return loader.withExclusions(spec)
    }

    override fun withSettings(source: SpecSource): ConfigLoader = when (source) {
        is SpecSource.Common -> withConsumedSpec(source.spec)
        is SpecSource.Arazzo -> throw ContractException("Arazzo settings can only be exported to a Ralraro V3 configuration")
    }

    /**
     * Mirrors `withProvidedSpec` on the consumes list, but no exclusions are merged for consumed
     * specs.
     */
    private fun withConsumedSpec(spec: ConsumedSpec): ConfigLoader {
        val specFile = File(spec.specification)
        val updatedContracts = updateContracts(
            specFile = specFile,
            getSpecs = { it.consumes },
            rebuild = { contract, newSpecs -> contract.copy(consumes = newSpecs) },
            expandNew = { normalizedFileSpec ->
                SpecRouter.routeConsumed(
                    file = specFile,
                    config = SpecExecutionConfig.StringValue(normalizedFileSpec),
                    consumed = spec.copy(specification = normalizedFileSpec)
                )
            },
            newContract = { newSpecs ->
                ContractConfig(
                    ContractConfig.FileSystemContractSource("."),
                    consumes = newSpecs
                )
            },
            expandExisting = { existingSpecs, normalizedFileSpec ->
                existingSpecs.flatMap { existingSpec ->
                    if (!containsSpec(normalizedFileSpec, existingSpec.specs())) listOf(existingSpec)
                    else SpecRouter.routeConsumed(
                        file = specFile,
                        config = existingSpec,
                        consumed = spec.copy(specification = normalizedFileSpec)
                    )
                }
            }
        )
        return copy(config = config.copy(contracts = updatedContracts))
    }

    /**
     * Converts by passing the V2 config through `transform(null)` and loading the result as V3,
     * keeping the same file and substitutor.
     */
    override fun resolve(): ConfigLoader {
        val transformed = config.transform(null)
        val v3Config = RalraroConfigV3.loadFrom(transformed)
        return ConfigV3Modifier(v3Config, configFile, configSubstitution)
    }

    override fun describe(): String = serializeV2(config)

    /**
     * `writeText` replaces the whole file with the serialized V2 text.
     */
    override fun reload() = configFile.writeText(describe())

    /**
     * `mapPaths` rewrites the config's paths through the resolver, and `toConfig` wraps each
     * mapped config back into a copy of this modifier.
     */
    override fun rename(resolver: RenamePathResolver): ConfigChange {
        return ChangeCollector.collectChanges(
            target = config,
            file = configFile,
            pathMapper = resolver,
            transform = { cfg, mapper, dir -> cfg.mapPaths(mapper, dir) },
            toConfig = { cfg -> copy(config = cfg) }
        )
    }

    private fun withExclusions(spec: ProvidedSpec): ConfigLoader {
        // A null combined filter means there is nothing to add, so this instance is returned
        // unchanged. Otherwise a default `TestConfiguration` is created when the config has no
        // test section.
        val updatedFilter = TestDataRequest.combinedOpenApiFilter(config.test?.filter, spec.exclusions) ?: return this
        val testConfig = config.test ?: TestConfiguration()
        return copy(config = config.copy(test = testConfig.copy(filter = updatedFilter)))
    }

    private fun resolveSourceDirectory(source: ContractConfig.FileSystemContractSource): File {
        // A blank or "." directory means the config file's own directory, and relative directories
        // resolve against it; for example, config /proj/ralraro.yaml with source "contracts" gives
        // /proj/contracts.
        val directory = source.directory.takeIf { it.isNotBlank() && it != "." } ?: return configFile.parentFile
        return if (File(directory).isAbsolute) File(directory) else File(configFile.parentFile, directory)
    }

    // Falls back to the file's own path when it cannot be expressed relative to the source directory.
    private fun ContractConfig.FileSystemContractSource.relativeSourcePath(file: File): String {
        // `Path.relativize` throws when the two paths cannot be related, for instance when they
        // have different roots.
        return try {
            val sourceRoot = resolveSourceDirectory(this).toCanonicalOrAbsolute().toPath()
            val resolvedFile = file.toCanonicalOrAbsolute().toPath()
            sourceRoot.relativize(resolvedFile).normalizePathSlashes()
        } catch (_: Throwable) {
            file.toCanonicalOrAbsolute().toPath().normalizePathSlashes()
        }
    }

    private fun ContractConfig.FileSystemContractSource.isWithinSource(file: File): Boolean {
        // `Path.startsWith` compares whole name elements, so /proj/contracts2/api.yaml is not
        // treated as inside /proj/contracts. `canonicalFile` can throw an `IOException`, which is
        // not caught here.
        val sourceRoot = resolveSourceDirectory(this).canonicalFile.toPath()
        return file.canonicalFile.toPath().startsWith(sourceRoot)
    }

    private fun containsSpec(spec: String, specs: List<String>?): Boolean {
        if (specs.isNullOrEmpty()) return false
        // Only the stored entries are slash-normalized; the `spec` argument is compared as given,
        // so callers pass the already-relativized path. A null or empty list yields false.
        return specs.any { it.normalizeSlashes() == spec }
    }

    // Adds the spec to the contract whose file system source contains it, or to a new contract rooted at ".".
    private fun updateContracts(
        specFile: File,
        getSpecs: (ContractConfig) -> List<SpecExecutionConfig>?,
        rebuild: (ContractConfig, List<SpecExecutionConfig>) -> ContractConfig,
        expandNew: (String) -> List<SpecExecutionConfig>,
        newContract: (List<SpecExecutionConfig>) -> ContractConfig,
        expandExisting: ((List<SpecExecutionConfig>, String) -> List<SpecExecutionConfig>)? = null
    ): List<ContractConfig> {
        // Contracts with non-file-system sources are skipped, and when source directories nest,
        // the first matching contract in list order wins.
        val contractIndex = config.contracts.indexOfFirst { contract ->
            val source = contract.contractSource as? ContractConfig.FileSystemContractSource ?: return@indexOfFirst false
            source.isWithinSource(specFile)
        }

        if (contractIndex < 0) {
            // "." resolves to the config file's directory, so with the config at
            // /proj/ralraro.yaml and a spec at /other/api.yaml this gives "../other/api.yaml".
            val normalizedFileSpec = ContractConfig.FileSystemContractSource(".").relativeSourcePath(specFile)
            return config.contracts + newContract(expandNew(normalizedFileSpec))
        }

        val existingContract = config.contracts[contractIndex]
        val source = existingContract.contractSource as? ContractConfig.FileSystemContractSource ?: return config.contracts
        // For example, with the config at /proj/ralraro.yaml, source "contracts" and spec
        // /proj/contracts/api.yaml, this gives "api.yaml".
        val normalizedFileSpec = source.relativeSourcePath(specFile)
        val existingSpecs = getSpecs(existingContract).orEmpty()
        // A file that is already listed is re-routed through `expandExisting`, or left as is when
        // no expander was given; an unlisted file gets new entries appended at the end.
        val updatedSpecs = if (containsSpec(normalizedFileSpec, existingSpecs.flatMap { it.specs() })) {
            expandExisting?.invoke(existingSpecs, normalizedFileSpec) ?: existingSpecs
        } else {
            existingSpecs + expandNew(normalizedFileSpec)
        }
        // List equality is element-wise, so when routing produced identical entries the original
        // contract list is returned untouched.
        if (updatedSpecs == existingSpecs) return config.contracts

        // The rebuilt contract replaces the old one at the same index, so the order of contracts
        // is kept.
        return config.contracts.toMutableList().also {
            it[contractIndex] = rebuild(existingContract, updatedSpecs)
        }
    }

    companion object {
        /**
         * Upgrades a V1 config the same way `resolve` upgrades V2: `transform(null)`, then load
         * the result as V2.
         */
        fun fromV1Config(
            config: RalraroConfigV1,
            configFile: File,
            configSubstitution: ConfigSubstitutor
        ): ConfigV2Modifier {
            val transformed = config.transform(null)
            val v2Config = RalraroConfigV2.loadFrom(transformed)
            return ConfigV2Modifier(v2Config, configFile, configSubstitution)
        }
    }
}
