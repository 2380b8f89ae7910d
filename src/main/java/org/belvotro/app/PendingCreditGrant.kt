/*
 * Groups user, amount and reason; each new instance gets a random UUID key.
 */
package org.belvotro.app

import java.util.UUID

data class PendingCreditGrant(
    val user: AdminUser,
    val amount: Long,
    val reason: String,
    val key: String = UUID.randomUUID().toString(),
)
