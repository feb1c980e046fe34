/*
 * Lists two modes, NORMAL and FLATTEN; the enum itself carries no behavior.
 */
package io.ralraro.arazzo.internal.engine.expression

enum class FlattenMode { NORMAL, FLATTEN }
