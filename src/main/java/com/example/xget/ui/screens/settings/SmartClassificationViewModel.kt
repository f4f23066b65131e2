/*
 * Backs a settings screen that maps link domains to folders. The on/off flag is read once from the
 * settings repository and written back on toggle. Rules and folders are collected from repository
 * flows and shared while observed. addRule, addRuleFromVideoLink and the three-argument updateRule
 * first normalize input through parseDomain, then change the rule already stored for that domain
 * rather than adding a second one. Repository writes run in viewModelScope coroutines and return
 * nothing to the caller.
 */
package com.example.xget.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.data.local.ClassificationRuleEntity
import com.example.xget.data.local.FolderEntity
import com.example.xget.data.repository.SettingsRepository
import com.example.xget.data.repository.VideoRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SmartClassificationViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository,
    private val videoRepository: VideoRepository
) : ViewModel() {

    /**
     * Read synchronously once at construction and not observed afterwards, so
     * toggleSmartClassification must update both the repository and this flow.
     */
    private val _isSmartClassificationEnabled = MutableStateFlow(settingsRepository.isSmartClassificationEnabled())
    val isSmartClassificationEnabled: StateFlow<Boolean> = _isSmartClassificationEnabled.asStateFlow()

    /**
     * Until the first emission arrives this holds an empty list. Code that reads rules.value then
     * finds nothing.
     */
    val rules: StateFlow<List<ClassificationRuleEntity>> = 
        settingsRepository.getAllRules().stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
        
    /**
     * folders.value can also be empty before the first emission, in which case
     * addRuleFromVideoLink creates a folder instead of reusing a matching one.
     */
    val folders: StateFlow<List<FolderEntity>> = 
        videoRepository.getAllFolders().stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun toggleSmartClassification(enabled: Boolean) {
        settingsRepository.setSmartClassificationEnabled(enabled)
        _isSmartClassificationEnabled.value = enabled
    }

    fun addRule(domain: String, folder: FolderEntity) {
        val cleanDomain = parseDomain(domain) ?: return
        viewModelScope.launch {
            upsertRule(cleanDomain, folder)
        }
    }

    /**
     * Turns a pasted link into a rule whose folder is named after the domain, reusing an existing
     * folder when one matches.
     */
    fun addRuleFromVideoLink(videoLink: String) {
        val cleanDomain = parseDomain(videoLink) ?: return
        val suggestedFolderName = suggestFolderName(cleanDomain)
        // suggestFolderName returns the domain itself when it has no labels, so a blank domain
        // would reach this check and stop here.
        if (suggestedFolderName.isBlank()) {
            return
        }

        viewModelScope.launch {
            // Folder names are matched case-insensitively, so "Example" reuses a folder called
            // "example".
            val folder = folders.value.firstOrNull {
                it.name.equals(suggestedFolderName, ignoreCase = true)
            } ?: videoRepository.createFolderAndGet(suggestedFolderName)

            upsertRule(cleanDomain, folder)
        }
    }

    fun deleteRule(id: String) {
        viewModelScope.launch {
            settingsRepository.deleteRule(id)
        }
    }

    /** Stores the rule as given, e.g. with its isEnabled switched. */
    fun updateRule(rule: ClassificationRuleEntity) {
        viewModelScope.launch {
            settingsRepository.updateRule(rule)
        }
    }

    fun updateRule(ruleId: String, domainInput: String, folder: FolderEntity) {
        val cleanDomain = parseDomain(domainInput) ?: return
        viewModelScope.launch {
            // If the rule is not in the current snapshot, the edit is dropped without any error.
            val currentRule = rules.value.firstOrNull { it.id == ruleId } ?: return@launch
            val existing = settingsRepository.getRuleByDomain(cleanDomain)

            // When the new domain is unused or already belongs to this rule, the rule is edited in
            // place and keeps its id.
            if (existing == null || existing.id == currentRule.id) {
                settingsRepository.updateRule(
                    currentRule.copy(
                        domain = cleanDomain,
                        folderName = folder.name,
                        folderId = folder.id
                    )
                )
            } else {
                // Merge into an existing domain rule by updating it, then remove the old rule.
                settingsRepository.updateRule(
                    existing.copy(
                        folderName = folder.name,
                        folderId = folder.id
                    )
                )
                // The old rule is deleted only after the surviving rule has been repointed, so the
                // domain still has a rule even if this step does not run.
                settingsRepository.deleteRule(currentRule.id)
            }
        }
    }

    fun parseDomain(input: String): String? {
        val trimmed = input.trim()
        if (trimmed.isBlank()) {
            return null
        }

        val urlInText = Regex("(https?://\\S+)")
            .find(trimmed)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()

        val candidate = if (urlInText != null) {
            urlInText
        } else {
            trimmed
        }

        // A null result makes every caller return without writing.
        return settingsRepository.extractDomainForUi(candidate.trim())
    }

    fun suggestFolderName(domain: String): String {
        // Empty labels are dropped, so "video.example.com" gives [video, example, com]. The
        // second-to-last label, "example", is returned, while a single label "localhost" is
        // returned as is.
        val labels = domain.split('.').filter { it.isNotBlank() }
        return when {
            labels.size >= 2 -> labels[labels.size - 2]
            labels.isNotEmpty() -> labels[0]
            else -> domain
        }
    }

    /**
     * An existing rule keeps its id and domain, and only its folder fields change.
     */
    private suspend fun upsertRule(cleanDomain: String, folder: FolderEntity) {
        val existing = settingsRepository.getRuleByDomain(cleanDomain)
        if (existing != null) {
            settingsRepository.updateRule(
                existing.copy(
                    folderName = folder.name,
                    folderId = folder.id
                )
            )
            return
        }

        // A new rule gets a random UUID string as its id.
        val newRule = ClassificationRuleEntity(
            id = UUID.randomUUID().toString(),
            domain = cleanDomain,
            folderName = folder.name,
            folderId = folder.id
        )
        settingsRepository.addRule(newRule)
    }
}
