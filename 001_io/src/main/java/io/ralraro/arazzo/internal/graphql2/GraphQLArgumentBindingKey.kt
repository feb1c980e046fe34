/*
 * Value key whose data-class equality compares type, resolution, argument name and dependency list
 * in order.
 */
package io.ralraro.arazzo.internal.graphql2

data class GraphQLArgumentBindingKey(val type: String, val resolution: Any, val argumentName: String, val asyncDependencies: List<String>)
