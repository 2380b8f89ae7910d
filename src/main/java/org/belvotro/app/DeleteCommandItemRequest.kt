/*
 * Sends a DELETE for one phrases, notes or shortcuts item at a given version, after checking for a
 * 32-character lowercase hex id and a version of at least 1.
 */
package org.belvotro.app

internal suspend fun ApiClient.deleteCommandItemRequest(kind: String, id: String, version: Int) {
    require(kind in listOf("phrases", "notes", "shortcuts") && id.matches(Regex("[a-f0-9]{32}")) && version >= 1)
    requireEntry(); val c = connection("/v1/command-data/$kind/$id?version=$version")
    try { c.requestMethod = "DELETE"; read(c) } finally { c.disconnect() }
}
