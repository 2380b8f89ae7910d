/*
 * Sends a DELETE for one monitoring run; any status outside 200..299 raises
 * ApiFailure("server_error").
 */
package org.belvotro.app

internal suspend fun ApiClient.deleteRunRequest(id: String) {
    require(id.matches(Regex("[a-fA-F0-9-]{1,64}"))); val connection = connection("/v1/monitoring/runs/$id")
    try { connection.requestMethod = "DELETE"; if (connection.responseCode !in 200..299) throw ApiFailure("server_error") } finally { connection.disconnect() }
}
