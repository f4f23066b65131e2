package com.example.xget.ui.screens.settings

import androidx.lifecycle.ViewModel
import com.example.xget.data.repository.SettingsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The settings screen: it shows whether smart classification is on, on the row that leads there.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val settingsRepository: SettingsRepository
) : ViewModel() {
    fun isSmartClassificationEnabled(): Boolean = settingsRepository.isSmartClassificationEnabled()
}
