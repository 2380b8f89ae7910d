package org.belvotro.app

import org.json.JSONObject

// Null for missing, non-finite or negative values.
internal fun JSONObject.optionalNumber(key: String): Double? {
    // The isNull check keeps an explicit JSON null from being parsed as NaN.
    if (isNull(key)) return null
    return optDouble(key).takeIf { it.isFinite() && it >= 0 }
}
