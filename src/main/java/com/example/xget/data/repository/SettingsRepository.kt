/*
 * Maps a URL or bare domain to a folder through per-domain classification rules kept in Room-style
 * DAOs, gated by a smart-classification flag in SharedPreferences. Input is first reduced to a
 * lowercase host, then matched against stored rules from the full host down to shorter parent
 * domains, so a rule for google.com also catches mail.google.com. The lookup methods only read,
 * while ensureRuleAndFolderByUrl also writes: it recreates a deleted bound folder or creates a new
 * rule plus folder.
 */
package com.example.xget.data.repository

import android.content.SharedPreferences
import com.example.xget.data.local.ClassificationRuleDao
import com.example.xget.data.local.ClassificationRuleEntity
import com.example.xget.data.local.FolderDao
import com.example.xget.data.local.FolderEntity
import java.net.URI
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class SettingsRepository @Inject constructor(
    private val classificationRuleDao: ClassificationRuleDao,
    private val folderDao: FolderDao,
    private val prefs: SharedPreferences
) {
    companion object {
        private const val KEY_SMART_CLASSIFICATION_ENABLED = "smart_classification_enabled"
    }

    fun isSmartClassificationEnabled(): Boolean {
        // Defaults to true, so classification is on until the user turns it off.
        return prefs.getBoolean(KEY_SMART_CLASSIFICATION_ENABLED, true)
    }

    fun setSmartClassificationEnabled(enabled: Boolean) {
        // apply() commits asynchronously; a read straight afterwards in this process still sees
        // the new value.
        prefs.edit().putBoolean(KEY_SMART_CLASSIFICATION_ENABLED, enabled).apply()
    }

    fun getAllRules(): Flow<List<ClassificationRuleEntity>> = classificationRuleDao.getAllRules()

    suspend fun getRuleByDomain(domain: String): ClassificationRuleEntity? {
        // Only lowercases and trims, with no URL parsing or parent-domain fallback, so the caller
        // must pass an exact stored domain.
        return classificationRuleDao.getRuleByDomain(domain.lowercase().trim())
    }

    suspend fun addRule(rule: ClassificationRuleEntity) {
        classificationRuleDao.insertRule(rule)
    }

    suspend fun updateRule(rule: ClassificationRuleEntity) {
        classificationRuleDao.updateRule(rule)
    }

    suspend fun deleteRule(id: String) {
        classificationRuleDao.deleteRule(id)
    }

    /**
     * Matches a URL/domain against rules.
     * If smart classification is disabled, always returns null.
     */
    suspend fun findFolderIdByUrl(urlOrDomain: String): String? {
        if (!isSmartClassificationEnabled()) return null
        // A blank or unparseable input yields no domain and therefore no folder.
        val domain = extractDomain(urlOrDomain) ?: return null
        // The rule for the most specific matching domain wins.
        val rule = findRuleByDomainCandidates(domain) ?: return null
        if (!rule.isEnabled) return null
        // The id may point to a folder that was since deleted; nothing here checks that.
        return rule.folderId
    }

    suspend fun findFolderByUrl(urlOrDomain: String): FolderEntity? {
        val folderId = findFolderIdByUrl(urlOrDomain) ?: return null
        // Returns null when the bound folder no longer exists, without recreating it.
        return folderDao.getFolderById(folderId)
    }

    /**
     * If smart classification is enabled and a matching enabled rule exists, ensure the bound folder still exists.
     * If bound folder was deleted, auto-create a same-name folder and rebind the rule.
     * If no rule exists, auto-create/reuse one folder from root domain and bind a new rule.
     */
    suspend fun ensureRuleAndFolderByUrl(urlOrDomain: String): FolderEntity? {
        if (!isSmartClassificationEnabled()) return null
        val domain = extractDomain(urlOrDomain) ?: return null

        val existingRule = findRuleByDomainCandidates(domain)
        if (existingRule != null) {
            // A disabled rule keeps its domain but sends nothing to its folder.
            if (!existingRule.isEnabled) return null
            val existingFolder = folderDao.getFolderById(existingRule.folderId)
            return if (existingFolder != null) {
                existingFolder
            } else {
                // Rebuilds the folder under the name the rule stored and rebinds the rule to the
                // new id, so later lookups find a live folder.
                val recreated = createFolder(existingRule.folderName)
                classificationRuleDao.updateRule(
                    existingRule.copy(
                        folderId = recreated.id,
                        folderName = recreated.name
                    )
                )
                recreated
            }
        }

        val folderName = suggestFolderName(domain)
        // Reuses a same-name folder when one exists, so google.com and mail.google.com do not
        // create duplicate "google" folders.
        val folder = folderDao.getFolderByName(folderName) ?: createFolder(folderName)
        classificationRuleDao.insertRule(
            ClassificationRuleEntity(
                id = UUID.randomUUID().toString(),
                domain = domain,
                folderName = folder.name,
                folderId = folder.id
            )
        )
        return folder
    }

    /**
     * Domain matching fallback:
     * mail.google.com -> google.com
     */
    private suspend fun findRuleByDomainCandidates(domain: String): ClassificationRuleEntity? {
        // Candidates run from most to least specific, so the loop returns the closest match first.
        val candidates = buildDomainCandidates(domain)
        for (candidate in candidates) {
            val rule = classificationRuleDao.getRuleByDomain(candidate)
            if (rule != null) return rule
        }
        return null
    }

    fun extractDomainForUi(urlOrDomain: String): String? = extractDomain(urlOrDomain)

    private fun extractDomain(urlOrDomain: String): String? {
        // Trailing slashes are dropped so "example.com/" parses like "example.com".
        val normalized = urlOrDomain.lowercase().trim().trimEnd('/')
        if (normalized.isBlank()) return null
        // A bare domain gets an https scheme so URI reads it as the host, not as a path.
        val urlCandidate = if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            normalized
        } else {
            "https://$normalized"
        }
        val host = try {
            URI(urlCandidate).host
        } catch (_: Exception) {
            null
        } ?: normalized.substringBefore('/').substringBefore('?').substringBefore('#')

        // Leading or trailing dots are stripped, so "example.com." becomes "example.com".
        return host.trim().trim('.').ifBlank { null }
    }

    private fun buildDomainCandidates(domain: String): List<String> {
        // Example: "mail.google.com" gives labels [mail, google, com]; i runs 0..1, giving
        // "mail.google.com" then "google.com", and the lone "com" is never a candidate.
        val labels = domain.split('.').filter { it.isNotBlank() }
        // A single-label host such as "localhost" only matches itself.
        if (labels.size < 2) return listOf(domain)

        val candidates = mutableListOf<String>()
        for (i in 0 until labels.size - 1) {
            val candidate = labels.drop(i).joinToString(".")
            if (candidate.contains('.')) {
                candidates.add(candidate)
            }
        }
        return candidates.distinct()
    }

    private fun suggestFolderName(domain: String): String {
        val labels = domain.split('.').filter { it.isNotBlank() }
        // Example: "mail.google.com" gives "google", while "localhost" gives "localhost".
        return if (labels.size >= 2) labels[labels.size - 2] else labels.firstOrNull() ?: domain
    }

    private suspend fun createFolder(name: String): FolderEntity {
        // New folders get a random UUID id, no icon and sort order 0.
        val newFolder = FolderEntity(
            id = UUID.randomUUID().toString(),
            name = name,
            iconName = null,
            sortOrder = 0
        )
        folderDao.insertFolder(newFolder)
        return newFolder
    }
}
