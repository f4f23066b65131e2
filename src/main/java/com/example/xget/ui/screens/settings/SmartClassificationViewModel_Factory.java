/*
 * Creates SmartClassificationViewModel objects for Dagger. It does this by holding a provider for
 * the settings repository and one for the video repository. create wraps those providers in a
 * factory. Each get() resolves both providers and hands the results to newInstance, which calls
 * the constructor directly.
 */
package com.example.xget.ui.screens.settings;

import com.example.xget.data.repository.SettingsRepository;
import com.example.xget.data.repository.VideoRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SmartClassificationViewModel_Factory implements Factory<SmartClassificationViewModel> {
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<VideoRepository> videoRepositoryProvider;

  public SmartClassificationViewModel_Factory(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<VideoRepository> videoRepositoryProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.videoRepositoryProvider = videoRepositoryProvider;
  }

  @Override
  public SmartClassificationViewModel get() {
    // The settings repository is fetched before the video repository, matching the constructor's
    // parameter order. A new view model is returned on every call.
    return newInstance(settingsRepositoryProvider.get(), videoRepositoryProvider.get());
  }

  public static SmartClassificationViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<VideoRepository> videoRepositoryProvider) {
    return new SmartClassificationViewModel_Factory(settingsRepositoryProvider, videoRepositoryProvider);
  }

  // Callers that already hold both repositories can use this to build the view model without
  // wrapping them in providers.
  public static SmartClassificationViewModel newInstance(SettingsRepository settingsRepository,
      VideoRepository videoRepository) {
    return new SmartClassificationViewModel(settingsRepository, videoRepository);
  }
}
