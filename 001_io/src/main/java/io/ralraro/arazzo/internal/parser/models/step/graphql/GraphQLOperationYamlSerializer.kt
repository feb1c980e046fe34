/*
 * Jackson serializer for GraphQL operation strings: any generator that is not YAML gets the raw
 * string, while YAML output is reprinted through graphql-java's parser and AstPrinter.
 */
package io.ralraro.arazzo.internal.parser.models.step.graphql

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator

import graphql.language.AstPrinter
import graphql.parser.Parser

class GraphQLOperationYamlSerializer : JsonSerializer<String>() {
    override fun serialize(value: String, generator: JsonGenerator, serializers: SerializerProvider) {
        if (generator !is YAMLGenerator) return generator.writeString(value)

        // Reformat parseable GraphQL and emit it as a YAML literal block; unparseable text is written as-is
        val printed = runCatching { AstPrinter.printAst(Parser().parseDocument(value)) }.getOrDefault(value)
        // The literal-block feature is switched on for this single write and cleared in finally,
        // so later strings on the same generator keep their default style even if the write
        // throws.
        val literalMask = YAMLGenerator.Feature.LITERAL_BLOCK_STYLE.mask
        generator.overrideFormatFeatures(literalMask, literalMask)
        try {
            generator.writeString(printed)
        } finally {
            generator.overrideFormatFeatures(0, literalMask)
        }
    }
}
