package com.example.xget.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Builds DownloadWorker from the context and parameters WorkManager hands in; Dagger supplies the
 * rest of its constructor.
 */
@AssistedFactory
public interface DownloadWorker_AssistedFactory extends WorkerAssistedFactory<DownloadWorker> {
}
