package org.belvotro.app

import java.net.HttpURLConnection

// A missing recording (404) counts as already deleted.
internal suspend fun ApiClient.deleteTestRecordingRequest(id: String, connection: HttpURLConnection) { try { connection.requestMethod = "DELETE"; try { read(connection) } catch (failure: ApiFailure) { if (failure.httpStatus != 404) throw failure } } finally { connection.disconnect() } }
