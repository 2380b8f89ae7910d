package org.belvotro.app

import org.json.JSONObject

/** True only if the profile's is_admin flag is set; a null profile or absent flag means not admin. */
fun canViewSupportInbox(profile: JSONObject?): Boolean = profile?.optBoolean("is_admin") == true
