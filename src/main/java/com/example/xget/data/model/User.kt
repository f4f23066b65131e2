/*
 * Holds a user's identity, device ID and optional membership expiry; both timestamps default to
 * construction time in epoch milliseconds.
 */
package com.example.xget.data.model

data class User(
    val id: String,
    val email: String,
    val displayName: String?,
    val photoUrl: String?,
    val deviceId: String,
    val membershipExpiresAt: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
