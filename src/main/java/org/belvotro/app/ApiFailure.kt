/*
 * Exception whose message is its error code, with optional HTTP status and retry-after seconds.
 */
package org.belvotro.app

internal class ApiFailure(
    val code: String,
    val httpStatus: Int? = null,
    val retryAfterSeconds: Int? = null,
) : Exception(code)
