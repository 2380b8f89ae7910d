/*
 * Holds the admin users screen state: filters, loaded page, selected user and grant form, plus
 * flags gating edits and submission.
 */
package org.belvotro.app

data class AdminUsersState(
    val query: String = "",
    val role: String = "all",
    val users: List<AdminUser> = emptyList(),
    val total: Int = 0,
    val offset: Int = 0,
    val loaded: Boolean = false,
    val selected: AdminUser? = null,
    val amount: String = "",
    val reason: String = "",
    val pending: PendingCreditGrant? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val error: Int? = null,
    val saved: Boolean = false,
) {
    val busy: Boolean get() = loading || saving
    val canEdit: Boolean get() = !busy && pending == null
    /**
     * Requires a selected user, an amount grantMicrocredits accepts ("0" fails) and a trimmed
     * reason of 1..500 code points.
     */
    val valid: Boolean
        get() = selected != null &&
            grantMicrocredits(amount) != null &&
            reason.trim().codePointCount(0, reason.trim().length) in 1..500
}
