/*
 * The two states a null check can expect.
 */
package io.ralraro.arazzo.internal.condition

enum class NullState { NULL, NOT_NULL }
