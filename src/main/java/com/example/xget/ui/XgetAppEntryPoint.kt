package com.example.xget.ui

import com.example.xget.data.repository.VideoRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Entry point of the app's singleton component (XgetApplication_HiltComponents.SingletonC).
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface XgetAppEntryPoint {
    fun videoRepository(): VideoRepository
}
