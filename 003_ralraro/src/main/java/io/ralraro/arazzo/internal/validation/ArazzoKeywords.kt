/*
 * String constants naming the workflow and step labels in validation results.
 */
@file:JvmName("ArazzoKeywords")

package io.ralraro.arazzo.internal.validation

const val WORKFLOW_KEY = "WORKFLOW"
const val STEP_KEY = "STEP"
