/*
 * Carries a feedback verdict and its reason, optionally tied to a model id.
 */
package org.belvotro.app

data class FeedbackResult(val modelId: String?, val verdict: String, val reason: String)
