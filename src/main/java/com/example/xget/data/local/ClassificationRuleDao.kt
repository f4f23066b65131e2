/*
 * Reads and writes classification_rules rows: getAllRules streams the whole table newest first,
 * while suspend calls fetch, insert, update or delete one rule.
 */
package com.example.xget.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ClassificationRuleDao {
    @Query("SELECT * FROM classification_rules ORDER BY createdAt DESC")
    fun getAllRules(): Flow<List<ClassificationRuleEntity>>

    /**
     * Disabled rules are returned too, and if several rules share a domain, which one comes back
     * is not defined.
     */
    @Query("SELECT * FROM classification_rules WHERE domain = :domain LIMIT 1")
    suspend fun getRuleByDomain(domain: String): ClassificationRuleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRule(rule: ClassificationRuleEntity)

    @Update
    suspend fun updateRule(rule: ClassificationRuleEntity)

    @Query("DELETE FROM classification_rules WHERE id = :id")
    suspend fun deleteRule(id: String)
}
