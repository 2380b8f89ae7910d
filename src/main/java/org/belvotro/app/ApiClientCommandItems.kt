/*
 * Fetches the items of one command-data kind that match a query and returns them as JSON objects.
 */
package org.belvotro.app

import java.net.URLEncoder
import org.json.JSONObject

internal suspend fun ApiClient.loadCommandItems(kind: String, query: String): List<JSONObject> {
    require(kind in listOf("phrases", "notes", "shortcuts"))
    requireEntry()
    // The query is URL-encoded, so characters such as & or spaces stay inside the parameter.
    val connection = connection("/v1/command-data/$kind?query=${URLEncoder.encode(query, "UTF-8")}")
    try {
        val array = read(connection).getJSONArray("items")
        return List(array.length()) { array.getJSONObject(it) }
    } finally {
        connection.disconnect()
    }
}
