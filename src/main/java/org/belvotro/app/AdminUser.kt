/*
 * Holds one admin-listed user: identity, role, and available and reserved Long balances.
 */
package org.belvotro.app

data class AdminUser(
    val id: String,
    val email: String,
    val role: String,
    val available: Long,
    val reserved: Long,
)
