/*
 * Names the schema registry kinds; Confluent is the only one listed.
 */
package io.ralraro.async.constants

enum class SchemaRegistryKind {
    CONFLUENT,
}
