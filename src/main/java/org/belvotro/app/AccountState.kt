package org.belvotro.app

import org.json.JSONObject

/**
 * The account screen's state. revision moves on whenever the signed-in identity or its profile is
 * replaced, so screens keyed on it start over.
 */
data class AccountState(
    val busy: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val authOptions: JSONObject? = null,
    val profile: JSONObject? = null,
    val policies: JSONObject? = null,
    val plans: JSONObject? = null,
    val revision: Int = 0,
) {
    /** Policies are read as part of a load, so they are loading while a load runs without them. */
    val loadingPolicies: Boolean get() = busy && policies == null
}
