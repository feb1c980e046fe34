package io.ralraro.openapi.features

// Program function missing from the parts: io.ralraro.openapi.features.toYaml (written from its callers).
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.value.Value

/** The value as a YAML document. */
fun toYaml(value: Value): String = ObjectMapper(YAMLFactory()).writeValueAsString(value.toNativeValue())
