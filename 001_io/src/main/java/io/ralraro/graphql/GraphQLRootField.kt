/*
 * One root operation field, and whether it returns a composite type.
 */
package io.ralraro.graphql

data class GraphQLRootField(val name: String, val operationType: String, val returnsCompositeType: Boolean)
