package org.belvotro.app

import org.json.JSONObject

/** Support form and inbox state. */

data class SupportState(
    val category: String = "bug",
    val message: String = "",
    val busy: Boolean = false,
    val notice: String? = null,
    val sentId: String? = null,
    val requests: List<JSONObject> = emptyList(),
    val admin: Boolean = false,
    val offset: Int = 0,
    val more: Boolean = false,
    val categoryFilter: String = "",
    val statusFilter: String = "",
    val query: String = "",
)
