/*
 * Room access to the users table. Both readers take the row with the newest updatedAt:
 * getCurrentUser as a Flow that emits again on table changes, getCurrentUserSync as one suspend
 * read. After deleteAllUsers, both give null.
 */
package com.example.xget.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    /**
     * The most recently updated row is the current user.
     */
    @Query("SELECT * FROM users ORDER BY updatedAt DESC LIMIT 1")
    fun getCurrentUser(): Flow<UserEntity?>

    @Query("SELECT * FROM users ORDER BY updatedAt DESC LIMIT 1")
    suspend fun getCurrentUserSync(): UserEntity?

    @Query("SELECT * FROM users WHERE id = :id")
    suspend fun getUserById(id: String): UserEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: UserEntity)

    @Query("DELETE FROM users")
    suspend fun deleteAllUsers()
}
