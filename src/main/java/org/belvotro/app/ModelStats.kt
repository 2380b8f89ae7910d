/*
 * One model's run, success, error and preference counts for a language, with median seconds and
 * token totals.
 */
package org.belvotro.app

data class ModelStats(
    val language: String, val modelId: String, val name: String,
    val runs: Int, val successes: Int, val errors: Int, val preferred: Int,
    val medianSeconds: Double?, val targetLanguage: String? = null,
    val inputTokens: Int = 0, val outputTokens: Int = 0
)
