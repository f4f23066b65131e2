/*
 * Room row for a user, plus mappers to and from the User model that copy every field in
 * constructor order. The timestamps default to the moment the object is built, so an entity made
 * without them sorts as the newest in UserDao's updatedAt ordering.
 */
package com.example.xget.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.xget.data.model.User

/**
 * The signed-in or device account; the table holds one current user.
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey val id: String,
    val email: String,
    val displayName: String?,
    val photoUrl: String?,
    val deviceId: String,
    val membershipExpiresAt: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)

fun User.toEntity(): UserEntity =
    UserEntity(id, email, displayName, photoUrl, deviceId, membershipExpiresAt, createdAt, updatedAt)

fun UserEntity.toUser(): User =
    User(id, email, displayName, photoUrl, deviceId, membershipExpiresAt, createdAt, updatedAt)
