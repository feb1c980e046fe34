/*
 * Decides which files the Arazzo validator handles. A specification matches by its case-sensitive
 * Arazzo suffix alone, so "flows.arazzo.yaml" matches but "flows.yaml" and "flows.ARAZZO.yaml" do
 * not, and no file is accepted as an example.
 */
package io.ralraro.arazzo.internal.provider

import io.ralraro.core.RalraroConfig
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class ArazzoSpecCompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean {
        return isArazzoFile(file)
    }

    override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean {
        return false
    }

    private fun isArazzoFile(file: File): Boolean {
        return file.path.let { path ->
            path.endsWith(".arazzo.yaml") ||
                path.endsWith(".arazzo.yml") ||
                path.endsWith(".arazzo.json")
        }
    }
}
