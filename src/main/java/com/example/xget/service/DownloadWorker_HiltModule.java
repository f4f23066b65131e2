package com.example.xget.service;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * Puts DownloadWorker's factory into the map HiltWorkerFactory reads, under the worker's class
 * name, which is the name WorkManager asks for.
 */
@Module
public interface DownloadWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.example.xget.service.DownloadWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(DownloadWorker_AssistedFactory factory);
}
