// Stands in for Google Calendar API v3 (https://www.googleapis.com/calendar/v3) as CalendarCommands uses it:
// events of the primary calendar, kept per bearer token; insert, list, get and delete, with Google's
// error shape ({"error": {"code", "message"}}).
package org.belvotro.app.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class CalendarStub {
    /** Events by bearer token, then by event id. */
    val events = mutableMapOf<String, MutableMap<String, JSONObject>>()

    private fun google(status: Int, message: String) = StubError(status, "google_$status",
        jsonResponse(JSONObject().put("error", JSONObject().put("code", status).put("message", message)), status))

    @Synchronized fun serve(c: StubCall): MockResponse {
        val base = "/calendar/v3/calendars/primary/events"
        // Any bearer token is accepted here, unlike Google, which answers 401 to a token it cannot
        // verify.
        val mine = events.getOrPut(c.bearer ?: throw google(401, "Login Required.")) { linkedMapOf() }
        // The list here keeps cancelled events, unlike Google, which leaves them out unless
        // showDeleted is set.
        if (c.path == base) return when (c.method) {
            "GET" -> jsonResponse(JSONObject().put("kind", "calendar#events").put("items", JSONArray(mine.values)))
            "POST" -> {
                val event = c.json()
                val id = event.optString("id").ifBlank { UUID.randomUUID().toString().replace("-", "") }
                if (!id.matches(Regex("[0-9a-v]{5,1024}"))) throw google(400, "Invalid resource id value.")
                if (id in mine) throw google(409, "The requested identifier already exists.")
                event.put("id", id).put("kind", "calendar#event").put("status", "confirmed")
                    .put("htmlLink", "https://calendar.example/event?eid=$id")
                jsonResponse(event.also { mine[id] = it })
            }
            else -> throw google(405, "Method not allowed.")
        }
        if (!c.path.startsWith("$base/")) throw google(404, "Not Found")
        val event = mine[c.path.removePrefix("$base/")] ?: throw google(404, "Not Found")
        return when (c.method) {
            "GET" -> jsonResponse(event)
            "DELETE" -> if (event.optString("status") == "cancelled") throw google(410, "Resource has been deleted") else {
                event.put("status", "cancelled")
                MockResponse().setResponseCode(204)
            }
            else -> throw google(405, "Method not allowed.")
        }
    }
}
