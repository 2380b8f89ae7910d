/*
 * Small org.json readers used by the catalog parsers.
 */
package org.belvotro.app

import org.json.JSONArray
import org.json.JSONObject

/** Helpers for reading org.json values. */
fun JSONArray.strings(): List<String> =
    (0 until length()).map(::getString)

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map(::getJSONObject)

/**
 * Missing, JSON null and blank values all become null.
 */
fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)
